// Stand-in for the barteksc Android PdfViewer view: fromFile(File).load() keeps the file and shows its
// first page, drawn by Apache PDFBox and scaled to the view width, with the page count.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;

public class PDFView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private File file;
    private Bitmap firstPage;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public int getPageCount() {
        return pageCount;
    }

    private void open(File f) {
        file = f;
        pageCount = 0;
        firstPage = null;
        try (PDDocument document = Loader.loadPDF(f)) {
            pageCount = document.getNumberOfPages();
            if (pageCount > 0) {
                int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                BufferedImage page = new PDFRenderer(document).renderImage(0, w / document.getPage(0).getMediaBox().getWidth());
                int[] pixels = page.getRGB(0, 0, page.getWidth(), page.getHeight(), null, 0, page.getWidth());
                firstPage = Bitmap.createBitmap(pixels, page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            }
        } catch (Exception e) {
            Log.w("PDFView", "cannot open " + f, e);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = 0;
        if (firstPage != null) {
            float scale = (float) getWidth() / firstPage.getWidth();
            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawBitmap(firstPage, 0, 0, paint);
            canvas.restore();
            y = firstPage.getHeight() * scale;
        }
        if (file != null) {
            String label = pageCount > 0 ? "Page 1 of " + pageCount : "Cannot display " + file.getName();
            canvas.drawText(label, 8, Math.min(getHeight(), y + paint.getTextSize() + 8), paint);
        }
    }

    public class Configurator {
        private final File source;

        Configurator(File source) {
            this.source = source;
        }

        public void load() {
            open(source);
        }
    }
}
