/*
 * Resolves a declaration's option map into the entries that take effect, keyed by string literal,
 * and marks closure values that will not run. complete turns false once any key is not a string
 * literal.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record EffectiveOptions(Map<String,SyntaxModel.MapEntry> entries,boolean complete,List<TextSpan> inactiveClosures){
  public EffectiveOptions{entries=Collections.unmodifiableMap(new LinkedHashMap<>(entries)); inactiveClosures=List.copyOf(inactiveClosures);} 
  /**
   * A later duplicate key replaces the earlier entry, so in [a: {x}, a: {y}] the first closure is
   * inactive. When keys are incomplete, every closure is inactive.
   */
  public static EffectiveOptions of(SyntaxModel.Declaration declaration){LinkedHashMap<String,SyntaxModel.MapEntry>entries=new LinkedHashMap<>();boolean complete=true;for(SyntaxModel.MapEntry entry:declaration.options()){if(entry.key() instanceof SyntaxModel.LiteralValue l&&l.value()instanceof String key)entries.put(key,entry);else complete=false;}List<TextSpan>inactive=new ArrayList<>();for(SyntaxModel.MapEntry entry:declaration.options())if(entry.value()instanceof SyntaxModel.OpaqueExpression opaque&&opaque.reason().equals("CLOSURE")){String key=entry.key()instanceof SyntaxModel.LiteralValue l&&l.value()instanceof String s?s:null;if(!complete||key==null||entries.get(key)!=entry)inactive.add(entry.value().span());}return new EffectiveOptions(entries,complete,inactive);} 
  public boolean active(TextSpan span){return inactiveClosures.stream().noneMatch(parent->parent.contains(span));}
}
