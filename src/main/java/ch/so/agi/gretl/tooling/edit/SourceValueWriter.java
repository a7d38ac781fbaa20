/*
 * Turns an EditableValue tree into source text and renders string literals in a chosen quoting
 * style. write recurses through sequences, mappings and references into one StringBuilder, and
 * every piece passes through append so the whole output stays within MAXIMUM_VALUE_LENGTH
 * characters. Nesting deeper than 16 levels or a collection of more than 1024 items fails with
 * IllegalArgumentException. Parameter and result references are spelled through the injected
 * function, while string, property and completionFilter are static helpers that need no instance.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Deterministically renders typed editable values and preserves completion filter syntax.
 */
public final class SourceValueWriter {
    /**
     * Cap in characters, applied to the running output of write and to the input text checked in
     * string and completionFilter.
     */
    static final int MAXIMUM_VALUE_LENGTH = 64 * 1024;
    private final Function<SemanticModel.SymbolId, String> spelling;

    /**
     * Maps a symbol id to the name text placed inside parameter(...) and result(...); write calls
     * it once per reference.
     */
    public SourceValueWriter(Function<SemanticModel.SymbolId, String> spelling) { this.spelling = Objects.requireNonNull(spelling); }

    /** Renders a value as source text with canonical separators and string escapes. */
    public String write(EditableValue value) { StringBuilder out = new StringBuilder(); write(value, 0, out); return out.toString(); }

    private void append(StringBuilder out, String text) {
        // The sum is widened to long so a very large text cannot wrap past Integer.MAX_VALUE and
        // pass the check.
        if ((long) out.length() + text.length() > MAXIMUM_VALUE_LENGTH) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
        out.append(text);
    }

    private void write(EditableValue value, int depth, StringBuilder out) {
        // Depth is 0 for the root and grows by one per enclosing sequence or mapping, so 17 levels
        // are accepted and the 18th fails.
        if (depth > 16) throw new IllegalArgumentException("EDIT_VALUE_DEPTH");
        switch (value) {
            // Strings are always single-quoted here; any other non-null literal goes through
            // numberOrBoolean.
            case EditableValue.Literal literal -> append(out, literal.value() == null ? "null" : literal.value() instanceof String text ? string(text, SyntaxModel.QuoteKind.SINGLE) : numberOrBoolean(literal.value()));
            case EditableValue.Sequence sequence -> { if (sequence.items().size() > 1024) throw new IllegalArgumentException("EDIT_VALUE_LIMIT"); append(out, "["); for (int i = 0; i < sequence.items().size(); i++) { if (i > 0) append(out, ", "); write(sequence.items().get(i), depth + 1, out); } append(out, "]"); }
            // An empty mapping opens with "[:" and closes with "]", giving [:] as opposed to []
            // for an empty sequence; keys are always quoted, so a Long entry a=1 renders as ['a':
            // 1L], in the mapping's own iteration order.
            case EditableValue.Mapping mapping -> { if (mapping.entries().size() > 1024) throw new IllegalArgumentException("EDIT_VALUE_LIMIT"); append(out, mapping.entries().isEmpty() ? "[:" : "["); int index = 0; for (Map.Entry<String, EditableValue> entry : mapping.entries().entrySet()) { if (index++ > 0) append(out, ", "); append(out, string(entry.getKey(), SyntaxModel.QuoteKind.SINGLE) + ": "); write(entry.getValue(), depth + 1, out); } append(out, "]"); }
            case EditableValue.ParameterRef reference -> append(out, "parameter(" + string(spelling.apply(reference.parameter()), SyntaxModel.QuoteKind.SINGLE) + ")");
            // The output field follows as a property, bare when it is a plain identifier, as in
            // result('load').rows, and quoted otherwise.
            case EditableValue.ResultFieldRef reference -> append(out, "result(" + string(spelling.apply(reference.producer()), SyntaxModel.QuoteKind.SINGLE) + ")." + property(reference.outputField()));
            case EditableValue.JobFileRef reference -> append(out, "file(" + string(reference.path(), SyntaxModel.QuoteKind.SINGLE) + ")");
            case EditableValue.WorkPathRef reference -> append(out, "workPath(" + string(reference.path(), SyntaxModel.QuoteKind.SINGLE) + ")");
            case EditableValue.SecretAliasRef reference -> append(out, "secret(" + string(reference.alias(), SyntaxModel.QuoteKind.SINGLE) + ")");
        }
    }

    /**
     * Suffixes mark the numeric type: Long 5 gives 5L and BigInteger 5 gives 5G; Integer, Boolean
     * and any other type use toString unchanged.
     */
    private String numberOrBoolean(Object value) {
        if (value instanceof Long number) return number + "L";
        if (value instanceof BigInteger number) return number + "G";
        // A BigDecimal whose text has no point or exponent, such as 15, becomes 15E+0G and so
        // keeps a decimal form instead of matching the BigInteger form 15G; 1.5 becomes 1.5G.
        if (value instanceof BigDecimal number) { String text = number.toString(); if (!text.contains(".") && !text.contains("E") && !text.contains("e")) text += "E+0"; return text + "G"; }
        return value.toString();
    }

    /** Quotes a map-property key or leaves a valid identifier unquoted. */
    public static String property(String name) { return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : string(name, SyntaxModel.QuoteKind.SINGLE); }

    /** Returns a replacement filter or completion prefix in the original string-literal syntax. */
    public static String completionFilter(String value, String original) {
        if (value.length() > MAXIMUM_VALUE_LENGTH) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
        // Dollars are doubled before slashes become $/, because the reverse order would also
        // double the dollar that each $/ introduces; a/$b gives $/a$/$$b/$.
        if (original.startsWith("$/")) return "$/" + value.replace("$", "$$").replace("/", "$/") + "/$";
        if (original.startsWith("/")) return "/" + value.replace("/", "\\/") + "/";
        // The double-quoted rendering is wrapped in two extra quotes on each side, giving a
        // triple-quoted literal; the single-quote triple form below works the same way.
        if (original.startsWith("\"\"\"")) return "\"\"" + string(value, SyntaxModel.QuoteKind.DOUBLE) + "\"\"";
        if (original.startsWith("'''")) return "''" + string(value, SyntaxModel.QuoteKind.SINGLE) + "''";
        if (original.startsWith("\"")) return string(value, SyntaxModel.QuoteKind.DOUBLE);
        if (original.startsWith("'")) return string(value, SyntaxModel.QuoteKind.SINGLE);
        return value;
    }

    /** Renders one value using canonical single- or double-quoted escapes. */
    public static String string(String value, SyntaxModel.QuoteKind preferred) {
        if (value.length() > MAXIMUM_VALUE_LENGTH) throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
        // TRIPLE_DOUBLE maps to a plain double quote; every other kind, including null, selects
        // the single quote.
        char quote = preferred == SyntaxModel.QuoteKind.DOUBLE || preferred == SyntaxModel.QuoteKind.TRIPLE_DOUBLE ? '"' : '\'';
        StringBuilder out = new StringBuilder().append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash and the active quote are always escaped, and $ only inside double quotes,
            // so it's in single quotes becomes 'it\'s'.
            if (c == '\\' || c == quote || (c == '$' && quote == '"')) out.append('\\').append(c);
            else switch (c) {
                // Other control characters below 0x20 and lone surrogates become a backslash-u
                // escape with four lowercase hex digits (char 1 gives u0001 after the backslash),
                // while a valid high-low surrogate pair is copied unchanged and both chars are
                // consumed.
                case '\b' -> out.append("\\b"); case '\t' -> out.append("\\t"); case '\n' -> out.append("\\n"); case '\f' -> out.append("\\f"); case '\r' -> out.append("\\r"); default -> { if (c < 0x20 || Character.isSurrogate(c)) { if (Character.isHighSurrogate(c) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) { out.append(c).append(value.charAt(++i)); } else out.append(String.format(Locale.ROOT, "\\u%04x", (int) c)); } else out.append(c); }
            }
        }
        return out.append(quote).toString();
    }
}
