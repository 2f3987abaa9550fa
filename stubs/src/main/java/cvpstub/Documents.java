/*
 * Part of the algorithm service stand-in: the text of each page of a document and an image of each page.
 * PDF through PDFBox, Word (.docx) through Apache POI (one page, drawn as text), pictures through the OCR
 * stand-in (Ocr). The kind is read from the content, not the name.
 */
package cvpstub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

final class Documents {

    private Documents() {
    }

    static boolean isPdf(byte[] data) {
        return data.length > 4 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F';
    }

    static boolean isDocx(byte[] data) {
        return data.length > 2 && data[0] == 'P' && data[1] == 'K';
    }

    static List<String> pageTexts(byte[] data) throws IOException {
        if (isPdf(data)) {
            try (PDDocument doc = PDDocument.load(data)) {
                List<String> pages = new ArrayList<>();
                PDFTextStripper stripper = new PDFTextStripper();
                for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                    stripper.setStartPage(i);
                    stripper.setEndPage(i);
                    pages.add(stripper.getText(doc));
                }
                return pages;
            }
        }
        if (isDocx(data)) {
            try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(data)))) {
                return Collections.singletonList(extractor.getText());
            }
        }
        picture(data);
        return Collections.singletonList(Ocr.text(data));
    }

    private static BufferedImage picture(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("不支持的文件格式");
        }
        return image;
    }

    static int pageCount(byte[] data) throws IOException {
        if (isPdf(data)) {
            try (PDDocument doc = PDDocument.load(data)) {
                return doc.getNumberOfPages();
            }
        }
        return 1;
    }

    static List<BufferedImage> pageImages(byte[] data) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        if (isPdf(data)) {
            try (PDDocument doc = PDDocument.load(data)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    images.add(renderer.renderImageWithDPI(i, 72));
                }
            }
        } else if (isDocx(data)) {
            images.add(drawText(pageTexts(data).get(0)));
        } else {
            images.add(picture(data));
        }
        return images;
    }

    private static BufferedImage drawText(String text) {
        BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        int y = 40;
        for (String line : text.split("\n")) {
            g.drawString(line, 40, y);
            y += 20;
        }
        g.dispose();
        return page;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
