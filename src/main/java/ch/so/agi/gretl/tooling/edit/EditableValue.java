/*
 * Defines the closed set of values an edit may write: scalar literals, nested sequences and
 * mappings, and typed references to parameters, task results, job files, work paths and secret
 * aliases. The compact constructors validate or normalize their input, so invalid instances fail
 * at construction with an IllegalArgumentException code or a NullPointerException.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Tool-neutral value algebra for structural edits. */
public sealed interface EditableValue permits
        EditableValue.Literal,
        EditableValue.Sequence,
        EditableValue.Mapping,
        EditableValue.ParameterRef,
        EditableValue.ResultFieldRef,
        EditableValue.JobFileRef,
        EditableValue.WorkPathRef,
        EditableValue.SecretAliasRef {
    /** A portable scalar value. Unsupported scalar types are rejected. */
    record Literal(Object value) implements EditableValue {
        /**
         * A null value is allowed. Types are compared by exact class, so a subclass or a Double or
         * Short is rejected. The String length check runs before the type check, and the
         * BigInteger and BigDecimal size limits run after it. The scale is widened to long before
         * Math.abs, because abs of Integer.MIN_VALUE stays negative as an int and would slip past
         * the limit.
         */
        public Literal {
            if (value instanceof String string && string.length() > SourceValueWriter.MAXIMUM_VALUE_LENGTH) {
                throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
            }
            if (value != null && !List.of(
                    String.class, Boolean.class, Integer.class, Long.class,
                    BigInteger.class, BigDecimal.class).contains(value.getClass())) {
                throw new IllegalArgumentException("EDIT_LITERAL_TYPE");
            }
            if (value instanceof BigInteger integer
                    && integer.bitLength() > 13_610) {
                throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
            }
            if (value instanceof BigDecimal decimal
                    && (decimal.precision() > 4_096
                    || Math.abs((long) decimal.scale()) > 4_096L)) {
                throw new IllegalArgumentException("EDIT_VALUE_LIMIT");
            }
        }
    }

    record Sequence(List<EditableValue> items) implements EditableValue {
        public Sequence {
            // List.copyOf yields an unmodifiable copy and throws NullPointerException for a null
            // list or a null item.
            items = List.copyOf(items);
        }
    }

    record Mapping(Map<String, EditableValue> entries) implements EditableValue {
        public Mapping {
            // Copying into a LinkedHashMap keeps the source map's iteration order, rejects null
            // keys and values, and detaches the record from the caller's map before it is wrapped
            // as unmodifiable.
            var ordered = new LinkedHashMap<String, EditableValue>();
            entries.forEach((key, value) -> ordered.put(
                    Objects.requireNonNull(key), Objects.requireNonNull(value)));
            entries = Collections.unmodifiableMap(ordered);
        }
    }

    record ParameterRef(SemanticModel.SymbolId parameter) implements EditableValue {
        public ParameterRef {
            Objects.requireNonNull(parameter);
            // Only symbols in the PARAMETER namespace can be referenced as parameters.
            if (parameter.namespace() != SemanticModel.Namespace.PARAMETER) {
                throw new IllegalArgumentException("EDIT_PARAMETER_NAMESPACE");
            }
        }
    }

    record ResultFieldRef(SemanticModel.SymbolId producer, String outputField)
            implements EditableValue {
        public ResultFieldRef {
            Objects.requireNonNull(producer);
            Objects.requireNonNull(outputField);
            // A producer outside the TASK namespace and a blank output field both report the same
            // EDIT_RESULT_NAMESPACE code.
            if (producer.namespace() != SemanticModel.Namespace.TASK
                    || outputField.isBlank()) {
                throw new IllegalArgumentException("EDIT_RESULT_NAMESPACE");
            }
        }
    }

    /**
     * Only nullness is checked here; the path text itself is accepted as given.
     */
    record JobFileRef(String path) implements EditableValue {
        public JobFileRef {
            Objects.requireNonNull(path);
        }
    }

    record WorkPathRef(String path) implements EditableValue {
        public WorkPathRef {
            Objects.requireNonNull(path);
        }
    }

    record SecretAliasRef(String alias) implements EditableValue {
        public SecretAliasRef {
            Objects.requireNonNull(alias);
        }
    }
}
