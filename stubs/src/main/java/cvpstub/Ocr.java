/*
 * Part of the algorithm service stand-in: OCR. No served package reads ID cards or invoices, so this is a
 * plain stand-in: it reads a picture's text with Tesseract (Debian package tesseract-ocr, run as the program
 * "tesseract"; language from the system property cvp.stub.ocr.lang, default eng).
 */
package cvpstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class Ocr {

    private Ocr() {
    }

    static String text(byte[] image) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", System.getProperty("cvp.stub.ocr.lang", "eng"),
                "--psm", "6").redirectError(ProcessBuilder.Redirect.DISCARD);
        // one thread: more only slow Tesseract down on a small machine, and the module waits 5 s at most for an answer
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.start();
        CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = process.getInputStream()) {
                return in.readAllBytes();
            } catch (IOException e) {
                return new byte[0];
            }
        });
        try (OutputStream in = process.getOutputStream()) {
            in.write(image);
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            return new String(output.get(), StandardCharsets.UTF_8).trim();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            throw new IOException(e);
        }
    }
}
