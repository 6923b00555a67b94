/*
 * Gives PdfDocument enough native behaviour to run under Robolectric. Construction gets a non-zero
 * handle, startPage gets a canvas handle, and writeTo builds a PDF from the real object's page
 * list. The handles passed back in are never read.
 */
package com.dalvevan.telecardian.client.views;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test host piece: Robolectric 4.18.1 has no PdfDocument natives (a new document reads as closed). This shadow stands
 * for them: pages are drawn on a canvas without pixels, and the file is a minimal PDF of the finished pages, one blank
 * page of each page's size.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject
    private PdfDocument real;

    @Implementation
    protected long nativeCreateDocument() {
        // PdfDocument treats a zero native handle as closed, so any non-zero value works.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // A raster canvas with no bitmap behind it; the page size and content rect arguments are
        // ignored.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> pages = real.getPages();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // offsets records where each object starts, in object-number order, for the xref table.
        offsets.add(pdf.length());
        pdf.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.length());
        pdf.append("2 0 obj << /Type /Pages /Count ").append(pages.size()).append(" /Kids [");
        for (int i = 0; i < pages.size(); i++) pdf.append(' ').append(i + 3).append(" 0 R");
        pdf.append(" ] >> endobj\n");
        for (PdfDocument.PageInfo page : pages) {
            offsets.add(pdf.length());
            // After the add, offsets.size() is this page's object number, so the first page is 3,
            // matching the Kids list.
            pdf.append(offsets.size()).append(" 0 obj << /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 ")
                    .append(page.getPageWidth()).append(' ').append(page.getPageHeight()).append("] >> endobj\n");
        }
        int xref = pdf.length();
        // The xref size also counts free entry 0, so with two pages, objects 1 to 4 give "0 5".
        pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        // Each entry must be exactly 20 bytes. US_ASCII keeps one byte per char, so StringBuilder
        // lengths are byte offsets.
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer << /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
