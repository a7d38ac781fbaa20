package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.net.URI;

/** Exact source location used to merge equivalent reference replacements. */
record Location(URI document, TextSpan span) {}
