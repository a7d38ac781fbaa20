/*
 * Splits text into lines at \r, \n or \r\n and converts between UTF-16 offsets and zero-based line
 * and character positions. It uses arrays of each line's start and content end, built once in the
 * constructor.
 */
package ch.so.agi.gretl.tooling.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class LineIndex {
  private final String text;
  private final int[] starts;
  private final int[] ends; // exclusive, before terminator

  public LineIndex(String text) {
    this.text=Objects.requireNonNull(text);
    List<Integer> s=new ArrayList<>(); List<Integer> e=new ArrayList<>(); s.add(0);
    // A \r\n pair counts as one terminator, and a trailing terminator opens an empty last line, so
    // "a\n" has two lines.
    for(int i=0;i<text.length();i++){ char c=text.charAt(i); if(c=='\r'||c=='\n'){e.add(i); if(c=='\r'&&i+1<text.length()&&text.charAt(i+1)=='\n') i++; s.add(i+1);} }
    e.add(text.length()); starts=s.stream().mapToInt(Integer::intValue).toArray(); ends=e.stream().mapToInt(Integer::intValue).toArray();
  }
  public int lineCount(){return starts.length;}
  public int offsetAt(TextPosition p){ if(p.line()>=starts.length || p.character()>ends[p.line()]-starts[p.line()]) throw new IllegalArgumentException("Position outside line content"); return starts[p.line()]+p.character(); }
  /**
   * A missing start yields the preceding line, and offsets inside a terminator clamp to the
   * content end, so in "a\r\nb" offset 2 gives (0,1).
   */
  public TextPosition positionAt(int offset){ if(offset<0||offset>text.length()) throw new IllegalArgumentException("Offset outside source"); int line=Arrays.binarySearch(starts,offset); if(line<0) line=-line-2; return new TextPosition(line, Math.min(offset,ends[line])-starts[line]); }
  public String lineText(int line){return text.substring(starts[line],ends[line]);} public TextSpan contentSpan(int line){return new TextSpan(starts[line],ends[line]);}
}
