/*
 * Merges spans into a sorted list of disjoint regions and tests containment against that list.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ExecutionRegions {
  private ExecutionRegions(){}
  /**
   * Empty spans are dropped and touching spans merge, so [5,8) and [0,5) become [0,8).
   */
  public static List<TextSpan> normalize(List<TextSpan> regions){List<TextSpan>ordered=regions.stream().filter(s->s.length()>0).sorted(Comparator.comparingInt(TextSpan::startUtf16)).toList();ArrayList<TextSpan>result=new ArrayList<>();for(TextSpan span:ordered){if(result.isEmpty()||span.startUtf16()>result.getLast().endUtf16())result.add(span);else{TextSpan previous=result.removeLast();result.add(new TextSpan(previous.startUtf16(),Math.max(previous.endUtf16(),span.endUtf16())));}}return List.copyOf(result);}
  /**
   * Finds the last region starting at or before the target, so regions must come from normalize.
   */
  public static boolean contains(List<TextSpan> regions,TextSpan target){int low=0,high=regions.size()-1,index=-1;while(low<=high){int middle=(low+high)>>>1;if(regions.get(middle).startUtf16()<=target.startUtf16()){index=middle;low=middle+1;}else high=middle-1;}return index>=0&&regions.get(index).contains(target);}
}
