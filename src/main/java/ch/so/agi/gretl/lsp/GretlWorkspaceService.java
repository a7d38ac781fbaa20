/*
 * Handles LSP workspace notifications, each run through server.notification. Configuration changes
 * are decoded against the previous configuration and applied. Watched-file events become a set of
 * document ids reported as changed sources. Added and removed folders go to the workspace's root
 * update.
 */
package ch.so.agi.gretl.lsp;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.services.WorkspaceService;

final class GretlWorkspaceService implements WorkspaceService{
    private final GretlLanguageServer server;
    GretlWorkspaceService(GretlLanguageServer server){this.server=server;}
    @Override public void didChangeConfiguration(DidChangeConfigurationParams params){server.notification(()->{
        var previous=server.workspace().configuration;
        // The raw settings object goes through a Gson tree, and the current configuration is
        // passed into decoding along with it.
        var next=ServerConfiguration.decode(new Gson().toJsonTree(params.getSettings()),previous);
        server.workspace().configure(next);
    });}
    @Override public void didChangeWatchedFiles(DidChangeWatchedFilesParams params){server.notification(()->{
        // More than 512 events are rejected outright. Collecting into a set merges repeated URIs
        // into one document id.
        if(params.getChanges().size()>512)throw new IllegalArgumentException("WATCHED_FILES_LIMIT");
        server.workspace().sourcesChanged(params.getChanges().stream().map(event->server.workspace().document(event.getUri())).collect(Collectors.toSet()));
    });}
    @Override public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params){server.notification(()->{
        // An IOException from updating roots is reported as WORKSPACE_ROOT_UNSAFE.
        try{server.workspace().updateRoots(
            params.getEvent().getAdded().stream().map(folder->URI.create(folder.getUri())).toList(),
            params.getEvent().getRemoved().stream().map(folder->URI.create(folder.getUri())).toList()
        );}catch(IOException invalid){throw new IllegalArgumentException("WORKSPACE_ROOT_UNSAFE");}
    });}
}
