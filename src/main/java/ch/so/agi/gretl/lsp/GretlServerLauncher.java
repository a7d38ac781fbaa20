/*
 * Starts the language server over stdin and stdout using an lsp4j launcher with bounded input and
 * custom Gson adapters, and exits with the code it produces. launchStdio returns a future that
 * completes either from the server's exit signal or with 1 when the input stream ends first.
 * Whichever completion comes first wins, and it triggers cancelling the listener, stopping the
 * transport threads and closing the server.
 */
package ch.so.agi.gretl.lsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.eclipse.lsp4j.jsonrpc.Launcher;

/** Launches the GRETL language server over stdio. */
public final class GretlServerLauncher {
  private GretlServerLauncher() {}

  public static void main(String[] args) {
    // Exactly one argument, --stdio, is accepted; anything else exits with code 2.
    if (args.length != 1 || !"--stdio".equals(args[0])) {
      System.err.println("Usage: java -jar gretl-lsp-…-jar-with-dependencies.jar --stdio");
      System.exit(2);
    }
    // The Java feature release must be exactly 25; newer runtimes are also refused.
    if (Runtime.version().feature() != 25) {
      System.err.println("JAVA_25_REQUIRED");
      System.exit(2);
    }
    try {
      // Blocks until the returned future completes and uses its value as the process exit code.
      System.exit(launchStdio(System.in, System.out).get());
    } catch (Exception failed) {
      System.err.println("LSP_START_OR_TRANSPORT_FAILED: "
          + ServerWorkspace.code(failed));
      System.exit(1);
    }
  }

  public static CompletableFuture<Integer> launchStdio(
      InputStream input,
      OutputStream output) throws IOException {
    var server = new GretlLanguageServer(BundledCatalog.load());
    // Daemon threads keep the transport pool from holding the JVM open after the exit code is
    // known.
    var transport = Executors.newCachedThreadPool(runnable -> {
      var thread = new Thread(runnable, "gretl-lsp-transport");
      thread.setDaemon(true);
      return thread;
    });
    var launcher = new Launcher.Builder<GretlLanguageClient>()
        .setLocalService(server)
        .setRemoteInterface(GretlLanguageClient.class)
        .setInput(new BoundedRpcInput(input))
        .setOutput(output)
        .setExecutorService(transport)
        .configureGson(builder -> builder
            .registerTypeAdapterFactory(new ToolingEnumAdapter())
            .registerTypeAdapterFactory(new ToolingWireAdapter()))
        .create();
    // The client proxy is handed to the server before listening starts, so it is available when
    // the first message is handled.
    server.connect(launcher.getRemoteProxy());
    var listening = launcher.startListening();
    var finished = new CompletableFuture<Integer>();
    server.exitSignal().whenComplete((code, failure) -> finished.complete(code));
    // End of input without an exit notification terminates with code 1.
    var monitor = new Thread(() -> {
      try {
        listening.get();
        // Normal completion of the listener means the input ended; if the exit signal already
        // completed the future, this call has no effect.
        finished.complete(1);
      } catch (CancellationException ignored) {
      } catch (Exception failed) {
        finished.complete(1);
      }
    }, "gretl-lsp-eof");
    monitor.setDaemon(true);
    monitor.start();
    // Cleanup runs once, after whichever path completed the future first.
    finished.whenComplete((code, failure) -> {
      listening.cancel(true);
      transport.shutdownNow();
      server.close();
    });
    return finished;
  }
}
