/*
 * Turns a snapshot's diagnostics into one publish message per document. An insertion-ordered map
 * is seeded with every project document and the settings document, each with an empty list.
 * Mappable diagnostics are then appended under their anchor's document, and every entry becomes a
 * message carrying the snapshot's buffer version when a source is known.
 */
package ch.so.agi.gretl.lsp;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticRelatedInformation;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.PublishDiagnosticsParams;

final class LspDiagnosticMapper{
    static List<PublishDiagnosticsParams> map(AnalysisSnapshot snapshot,boolean relatedInformation){
        var mapper=new LspQueryMapper(snapshot);
        // every project document gets an entry so stale diagnostics are cleared
        var grouped=new LinkedHashMap<URI,List<Diagnostic>>();
        snapshot.analysis().capture().project().documents().keySet().forEach(id->grouped.put(id,new ArrayList<>()));
        var settings=snapshot.analysis().capture().project().settings();
        // The settings document is seeded only when the project has settings.
        if(settings!=null)grouped.put(settings.source().stamp().documentId(),new ArrayList<>());
        for(var diagnostic:snapshot.analysis().diagnostics()){
            // Diagnostics whose anchor cannot be mapped to a range are not published.
            var range=mapper.range(diagnostic.anchor());if(range.isEmpty())continue;
            // When a diagnostic belongs to an application, its owner scope and entry document are
            // appended, giving for example "msg [scope · entry]".
            var value=new Diagnostic();value.setRange(range.orElseThrow());value.setMessage(diagnostic.message()+(diagnostic.application()==null?"":" ["+diagnostic.application().ownerScope()+" · "+diagnostic.application().entryDocument()+"]"));value.setSource("gretl-runtime");value.setCode(diagnostic.code());
            value.setSeverity(switch(diagnostic.severity()){case ERROR->DiagnosticSeverity.Error;case WARNING->DiagnosticSeverity.Warning;case INFORMATION->DiagnosticSeverity.Information;});
            // Related locations are sent only when requested. Unmappable ones are dropped, and
            // each carries the diagnostic's code as its message.
            if(relatedInformation)value.setRelatedInformation(diagnostic.related().stream().map(mapper::location).flatMap(Optional::stream).map(location->new DiagnosticRelatedInformation(location,diagnostic.code())).toList());
            // computeIfAbsent also covers anchors in documents that were not seeded above.
            grouped.computeIfAbsent(diagnostic.anchor().documentId(),id->new ArrayList<>()).add(value);
        }
        return grouped.entrySet().stream().map(entry->{
            var result=new PublishDiagnosticsParams();result.setUri(entry.getKey().toASCIIString());result.setDiagnostics(entry.getValue());
            // The version is set only when the snapshot holds a source for that URI.
            snapshot.source(entry.getKey()).ifPresent(source->result.setVersion(source.stamp().bufferVersion()));return result;
        }).toList();
    }
}
