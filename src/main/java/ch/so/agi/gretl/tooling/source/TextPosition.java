/*
 * Pair of non-negative line and character indexes, zero-based in LineIndex.
 */
package ch.so.agi.gretl.tooling.source;

public record TextPosition(int line,int character){public TextPosition{if(line<0||character<0)throw new IllegalArgumentException("Negative text position");}}
