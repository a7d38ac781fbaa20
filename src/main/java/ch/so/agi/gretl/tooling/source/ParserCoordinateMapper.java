/*
 * Translates parser coordinates into UTF-16 offsets of the source; those coordinates count code
 * points, with one-based lines split only at \n. The constructor builds a code point to UTF-16
 * table with a final sentinel entry, plus the code point index where each line begins.
 */
package ch.so.agi.gretl.tooling.source;

import java.util.ArrayList;
import java.util.List;

public final class ParserCoordinateMapper {
  private final int[] offsets;
  private final int[] parserLineStarts;

  public ParserCoordinateMapper(SourceText source) {
    String text=source.text();
    offsets=new int[text.codePointCount(0,text.length())+1];
    int cp=0;
    List<Integer> lines=new ArrayList<>();
    lines.add(0);
    for(int i=0;i<text.length();) {
      int point=text.codePointAt(i);
      offsets[cp++]=i;
      i+=Character.charCount(point);
      if(point=='\n') lines.add(cp);
    }
    offsets[cp]=text.length();
    parserLineStarts=lines.stream().mapToInt(Integer::intValue).toArray();
  }

  public int lexerOffset(int codePointOffset) {
    return offsets[Math.max(0,Math.min(offsets.length-1,codePointOffset))];
  }

  public int parserOffset(int oneBasedLine,int oneBasedColumn) {
    int line=Math.max(0,Math.min(parserLineStarts.length-1,oneBasedLine-1));
    int start=parserLineStarts[line];
    int end=line+1<parserLineStarts.length?parserLineStarts[line+1]-1:offsets.length-1;
    return offsets[start+Math.max(0,Math.min(end-start,oneBasedColumn-1))];
  }

  public TextSpan parserSpan(int line,int column,int lastLine,int lastColumn) {
    int start=parserOffset(line,column);
    int end=parserOffset(lastLine,lastColumn);
    return new TextSpan(start,Math.max(start,end));
  }
}
