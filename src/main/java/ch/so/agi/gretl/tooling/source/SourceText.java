/*
 * Holds an immutable source string with its line index and a stamp. The stamp records document id,
 * content hash, buffer version, origin, editability and an optional disk identity. The hash input
 * is the text's UTF-16 chars written as big-endian byte pairs, so any content change changes what
 * is hashed.
 */
package ch.so.agi.gretl.tooling.source;

import ch.so.agi.gretl.tooling.catalog.CatalogJsonCodec;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class SourceText {
  public record SourceStamp(URI documentId, String contentSha256, Integer bufferVersion, String origin, boolean editable, String diskIdentity){
    public SourceStamp(URI documentId,String contentSha256,Integer bufferVersion,String origin,boolean editable){this(documentId,contentSha256,bufferVersion,origin,editable,null);}
    /**
     * Document id, hash and origin are required, while buffer version and disk identity may be
     * null.
     */
    public SourceStamp{Objects.requireNonNull(documentId);Objects.requireNonNull(contentSha256);Objects.requireNonNull(origin);}
  }
  private final String text; private final SourceStamp stamp; private final LineIndex lines;
  public SourceText(URI id,String text,Integer version,String origin,boolean editable){this(id,text,version,origin,editable,null);}
  public SourceText(URI id,String text,Integer version,String origin,boolean editable,String diskIdentity){this.text=Objects.requireNonNull(text); lines=new LineIndex(text); ByteBuffer b=ByteBuffer.allocate(text.length()*2); for(int i=0;i<text.length();i++) b.putChar(text.charAt(i)); stamp=new SourceStamp(id,CatalogJsonCodec.hash(b.array()),version,origin,editable,diskIdentity);} 
  public static SourceText job(String text){return new SourceText(URI.create("memory:/job.groovy"),text,1,"BUFFER",true);}
  public String text(){return text;} public SourceStamp stamp(){return stamp;} public LineIndex lines(){return lines;}
  public boolean hasBom(){return !text.isEmpty()&&text.charAt(0)=='\ufeff';}
  /**
   * The first terminator decides the result. A \r directly followed by \n gives "\r\n", and a lone
   * \r gives "\r". Otherwise the result is "\n", including text with no terminator.
   */
  public String preferredEol(){int lf=text.indexOf('\n'),cr=text.indexOf('\r'); if(cr>=0&&(lf<0||cr<lf)) return cr+1==lf?"\r\n":"\r"; return "\n";}
  public String slice(TextSpan span){return text.substring(span.startUtf16(),span.endUtf16());}
}
