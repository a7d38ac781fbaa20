/*
 * Builds the symbol id for a name declared in a scope and rejects unusable names with
 * EDIT_INVALID_NAME. In project mode the scope is parsed and the name qualified by
 * ProjectNameRules, and any rejection there is reported under that same code.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

final class SymbolNames {
    private SymbolNames() {}

    static SemanticModel.SymbolId local(AnalysisSnapshot snapshot, String scope, String name, SemanticModel.Namespace namespace) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("EDIT_INVALID_NAME");
        if (snapshot.analysis().capture().project().projectMode()) {
            try { return new SemanticModel.SymbolId(namespace, ProjectNameRules.parseQualified(scope).qualifyLocal(name)); }
            catch (IllegalArgumentException invalid) { throw new IllegalArgumentException("EDIT_INVALID_NAME"); }
        }
        // Outside project mode only parameter names are checked: a dotted or dashed name such as
        // db.host or a colon path such as :core:load passes, while other namespaces keep any
        // non-blank name as given.
        if (namespace == SemanticModel.Namespace.PARAMETER
                && !name.matches("[A-Za-z][A-Za-z0-9_.-]*") && !name.matches(":(?:[A-Za-z][A-Za-z0-9_-]*)(?::[A-Za-z][A-Za-z0-9_-]*)*")) throw new IllegalArgumentException("EDIT_INVALID_NAME");
        return new SemanticModel.SymbolId(namespace, name);
    }
}
