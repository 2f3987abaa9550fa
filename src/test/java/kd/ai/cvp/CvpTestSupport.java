/*
 * Shared helpers for the module's tests: a temporary data directory, form views carrying the
 * custom controls that the pages use, a reader for what the code sent to those controls, and
 * builders for PDF, PNG and Word test files. A test typically builds input with pdf, png or docx,
 * stores it with upload, or stores rows with save. It then runs the code under test on a view and
 * checks the outcome through sent. The data directory property is set once, when the class loads,
 * before any helper runs.
 */
package kd.ai.cvp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试辅助：数据目录、打开表单视图、读取视图收到的数据
 */
public final class CvpTestSupport {

    static {
        // Sets the property only when the run has not supplied one, so a directory given from
        // outside is kept. Otherwise a fresh temporary directory is used for the stub data.
        if (System.getProperty("cvp.stub.data") == null) {
            try {
                System.setProperty("cvp.stub.data", Files.createTempDirectory("cvp-test").toString());
            } catch (IOException e) {
                // Wraps the checked exception, because a static initializer cannot throw it. If
                // directory creation fails, the class fails to load.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Not instantiable. Every helper is static.
     */
    private CvpTestSupport() {
    }

    /** A view of the form with the custom controls the module's pages have. */
    public static FormView view(String entityId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        // Copies the caller's params into the show parameter's custom params, so the code under
        // test reads the same keys and values.
        parameter.getCustomParams().putAll(params);
        FormView view = new FormView(entityId, parameter);
        // Registers the same five custom controls on every view, whatever the entityId, so sent
        // can look any of them up by key.
        for (String key : new String[]{"customtda", "customdistinguish", "customrenfence", "customcomlete", "customtexttable"}) {
            view.addControl(key, new CustomControl());
        }
        return view;
    }

    /** The last value the code sent to a custom control under key, or null. */
    @SuppressWarnings("unchecked")
    public static Object sent(FormView view, String control, String key) {
        // Assumes the control is a CustomControl and that each sent entry is a map or null.
        // Anything else throws ClassCastException.
        List<Object> sent = ((CustomControl) view.getControl(control)).getSent();
        // Walks backwards so that the newest value wins. For example, if two sent maps both carry
        // init, the later map's value is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<Object, Object> data = (Map<Object, Object>) sent.get(i);
            // Skips null entries and maps without the key. A key present with a null value also
            // yields null, the same as not found.
            if (data != null && data.containsKey(key)) {
                return data.get(key);
            }
        }
        return null;
    }

    /** A PDF with one page per array, each line of text on its own line. */
    public static byte[] pdf(String[]... pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    // Uses a standard 12-point Helvetica. showText throws for characters outside
                    // that font's encoding, so the lines should stay within its character set.
                    content.setFont(PDType1Font.HELVETICA, 12);
                    // Starts at x 60 and y 700 points from the bottom-left corner, then moves down
                    // 20 points per line. Past about 35 lines (700 / 20), the text runs off the
                    // bottom of the page.
                    content.newLineAtOffset(60, 700);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -20);
                    }
                    content.endText();
                }
            }
            doc.save(out);
            // The bytes are taken inside the try, after save and before both resources close.
            return out.toByteArray();
        }
    }

    /** A PNG picture of the lines, black DejaVu Sans on white, as a scan of a card or bill would give. */
    public static byte[] png(String... lines) throws IOException {
        // Height is 80 pixels plus 70 per line. With two lines the image is 1400 by 220.
        BufferedImage image = new BufferedImage(1400, 80 + 70 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        // Antialiasing gives soft glyph edges, closer to a scanned picture than hard pixels.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // If DejaVu Sans is not installed, AWT falls back to a default font, so the glyphs may
        // differ between machines.
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 80, 150, 220 and so on, which keeps each 40-point line inside the
            // height set above.
            g.drawString(lines[i], 40, 80 + 70 * i);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A Word document with one paragraph a line. */
    public static byte[] docx(String... lines) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String line : lines) {
                // Each line becomes its own paragraph with a single run. Calling with no lines
                // writes a document without paragraphs.
                doc.createParagraph().createRun().setText(line);
            }
            doc.write(out);
            return out.toByteArray();
        }
    }

    /** Puts a file into the attachment service; returns its path. */
    public static String upload(String name, byte[] data) {
        // A random UUID folder keeps repeated uploads of the same name apart. The returned path is
        // whatever the service reports.
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/upload/" + UUID.randomUUID() + "/" + name,
                new ByteArrayInputStream(data)));
    }

    /** Saves a new row with the given field values; returns its key where it is a number. */
    public static long save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // Reads the arguments as name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at the last name, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Returns 0 when the key is not a Long, for example a String id. A caller needing such a
        // key must read it another way.
        return row.getPkValue() instanceof Long ? (Long) row.getPkValue() : 0L;
    }
}
