/*
 * Renders views supplied by an adapter into a paged PDF, either through the Android print
 * framework or directly into a file. updateMetrics turns the print attributes into pixel sizes at
 * the printer density, which is capped at 300 dpi, and builds a themed context at that density.
 * paginate then measures every item to find the last item of each page, and drawPages lays out
 * header, items and footer for each page onto a PrintedPdfDocument. Metrics, the themed context
 * and the page breaks are shared fields, so updateMetrics must run before paginate, and paginate
 * before drawPages. The print adapter runs layout and write on background tasks and reports
 * through the framework callbacks.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Content is split into pages by measuring the adapter's views;
// each page is built from a header, the items that fit and a footer.
public abstract class PrintCustomContent {

    private static final String TAG = PrintContent.class.getSimpleName();

    private int pageWidth;
    private int pageHeight;
    private int horizontalPadding;
    private int verticalPadding;
    /**
     * Indexed by zero-based page number. paginate fills it, and drawPages uses it both to close
     * each page and to jump over pages outside the requested ranges.
     */
    private int[] pageBreaks; // last item index on each page

    /**
     * Only compared inside updateMetrics to detect a size change; measuring and drawing use
     * pageWidth and pageHeight instead.
     */
    private int printableWidth;
    private int printableHeight; // "printable" means w/o margins
    /**
     * Applied after the canvas scale, so both offsets are in the same pixel units as the laid-out
     * views.
     */
    private int translateX;  // margins fix
    private int translateY;  // margins fix

    protected final Context appContext;
    /**
     * Rebuilt by updateMetrics whenever the printer density changes; it must exist before paginate
     * or drawPages create layouts with it.
     */
    protected Context themedContext;

    public PrintCustomContent (Context appContext) {
        this.appContext = appContext;
    }

    /**
     * paginate asks for item views with its running page count and -1, and for header and footer
     * with that count and 0. drawPages passes the zero-based page number and the final count, so a
     * view whose height depends on these arguments can measure differently than it draws.
     */
    public interface PrintPageAdapter {
        int getCount();
        View getView(int position, ViewGroup parent, int pageNo, int pageCount);
        View getFooterView(ViewGroup parent, int pageNo, int pageCount);
        View getHeaderView(ViewGroup parent, int pageNumber, int pageCount);
    }

    // call to print content
    public void print() {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) appContext.getSystemService(Context.PRINT_SERVICE);

        // Set job name, which will be displayed in the print queue
        // Start a print job, passing in a PrintDocumentAdapter implementation
        // to handle the generation of a print document
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Sets only the initial media size; onLayout receives the attributes finally chosen in the
        // print dialog.
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);

        printManager.print(getDocumentName(),
                new PrintDocumentAdapter() {

                    // Shared between the callbacks: onWrite builds its PDF from the attributes and
                    // page count stored by the last successful layout.
                    private PrintAttributes attributes;
                    private PrintDocumentInfo documentInfo;

                @Override
                public void onLayout(PrintAttributes oldAttributes,
                                     final PrintAttributes newAttributes,
                                     final CancellationSignal cancellationSignal,
                                     final LayoutResultCallback callback,
                                     Bundle metadata) {

                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }

                    // updateMetrics returns true only when the printable size changed; otherwise
                    // the stored info is reported with contentChanged false and pagination is
                    // skipped.
                    if (!applyPrintAttributes(PrintCustomContent.this, newAttributes)) {
                        callback.onLayoutFinished(documentInfo, false);
                        return;
                    }

                    new AsyncTask<Void, Void, PrintDocumentInfo>() {

                        @Override
                        protected void onPreExecute() {
                            // Cancelling the print request cancels this task, so AsyncTask calls
                            // onCancelled instead of onPostExecute.
                            cancellationSignal.setOnCancelListener(this::cancelTask);
                            attributes = newAttributes;
                        }

                        private void cancelTask() {
                            cancel(true);
                        }

                        @Override
                        protected PrintDocumentInfo doInBackground(Void... params) {
                            try {

                                // The task is passed in so that paginate can stop between items
                                // once it is cancelled.
                                PrintDocumentInfo info = computeDocumentInfo(PrintCustomContent.this, this);

                                // Completion is reported from onPostExecute, after documentInfo is stored.
                                return info;
                            } catch (Exception e) {
                                callback.onLayoutFailed(null);
                                // Failure is reported here and the task ends without a result.
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(PrintDocumentInfo result) {
                            // A null result means the failure was already reported from
                            // doInBackground.
                            if (result == null) {
                                return;
                            }
                            // Stored before reporting, so the following onWrite sees the matching
                            // page count.
                            documentInfo = result;
                            callback.onLayoutFinished(result, true);
                        }

                        @Override
                        protected void onCancelled(PrintDocumentInfo result) {
                            callback.onLayoutCancelled();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

                }
                @Override
                public void onWrite(final PageRange[] pageRanges,
                                    final ParcelFileDescriptor destination,
                                    final CancellationSignal cancellationSignal,
                                    final WriteResultCallback callback) {

                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }

                    new AsyncTask<Void, Void, Void>() {

                        private final SparseIntArray pageIndexMap = new SparseIntArray();
                        // Built from the attributes that onLayout stored, at the moment this task
                        // object is constructed on the calling thread.
                        private final PrintedPdfDocument pdfDocument = new PrintedPdfDocument(appContext, attributes);

                        @Override
                        protected void onPreExecute() {
                            cancellationSignal.setOnCancelListener(this::cancelTask);
                        }

                        private void cancelTask() {
                            cancel(true);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (this.isCancelled()) {
                                return null;
                            }

                            // pageIndexMap collects the zero-based numbers of the pages drawn;
                            // false means the task was cancelled or no page fell in the requested
                            // ranges, and the task returns early.
                            if (!writePages(PrintCustomContent.this, this, pdfDocument, pageRanges, pageIndexMap, documentInfo.getPageCount()) ) {
                                return null;
                            }

                            if (this.isCancelled()) {
                                return null;
                            }

                            // printPdf
                            try {
                                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                                // Only the pages actually written are reported back, merged into
                                // ranges.
                                PageRange[] pages = buildPageRanges(pageIndexMap);
                                callback.onWriteFinished(pages);
                            } catch (IOException e) {
                                callback.onWriteFailed(null);
                            } finally {
                                // Closed on every path, so each onWrite call works with a new
                                // document.
                                pdfDocument.close();
                            }

                            return null;
                        }
                        @Override
                        protected void onCancelled(Void result) {
                            callback.onWriteCancelled();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }

                /**
                 * Builds array of ranges based on the written pages.
                 * @param pageIndexMap Array containing the printed pages
                 * @return array of {@link PageRange}
                 */
                private PageRange[] buildPageRanges(SparseIntArray pageIndexMap) {
                    /*
                      The pageIndexMap has the written pages starting at 0.
                      These are the actual written pages; hence they are sparse in the range,
                      by default 0,1,2,3,...Number-of-pages.
                      Consecutive sequences of them are merged into ranges:
                      0 1 2 4 6 7 8 10 ===> 0-2,4,6-8,10-10
                    */
                    List<PageRange> pageRanges = new ArrayList<>();
                    int size = pageIndexMap.size();
                    for (int i = 0; i < size; i++) {
                        // drawPages appends values in increasing page order, so one forward scan
                        // is enough.
                        int start = pageIndexMap.valueAt(i);
                        int end = start;
                        // Find all sequential elements (to handle duplicates, check <=1)
                        while ((i + 1 < size) && (pageIndexMap.valueAt(i + 1) - end <= 1)) {
                            // For the values 3, 4, 4, 5 the loop absorbs 4, 4 and 5, giving the
                            // single range 3-5.
                            end = pageIndexMap.valueAt(++i);
                        }
                        PageRange pageRange = new PageRange(start, end);
                        pageRanges.add(pageRange);
                    }
                    // Convert list to array of PageRanges
                    PageRange[] pageRangeList = new PageRange[pageRanges.size()];
                    pageRanges.toArray(pageRangeList);
                    return pageRangeList;
                }
            }, builder.build());
    }

    /**
     * Called anew by both paginate and drawPages, so both calls must report the same items for the
     * page breaks to match.
     */
    protected abstract PrintPageAdapter getAdapter();

    /**
     * Used as the print job name and, with ".pdf" appended, as the document info name.
     */
    protected abstract String getDocumentName();

    /**
     * These static bridges let the anonymous adapter and its tasks reach the private instance
     * methods of the given target.
     */
    static boolean writePages(PrintCustomContent target, AsyncTask task, PrintedPdfDocument pdfDocument,
                              PageRange[] pageRanges, SparseIntArray pageIndexMap, int pageCount) {
        return target.drawPages(task, pdfDocument, pageRanges, pageIndexMap, pageCount);
    }

    static PrintDocumentInfo computeDocumentInfo(PrintCustomContent target, AsyncTask task) {
        return target.paginate(task);
    }

    static boolean applyPrintAttributes(PrintCustomContent target, PrintAttributes newAttributes) {
        return target.updateMetrics(newAttributes);
    }

    /**
     * A null array stands for every page; bounds are inclusive, so the range 2-4 accepts 2, 3 and
     * 4.
     */
    private boolean isPageInRange(PageRange[] pageRanges, int pageNo) {
        if(pageRanges == null) {
            return true;
        }
        for (PageRange range : pageRanges) {
            if ((range.getStart() <= pageNo) && (range.getEnd() >= pageNo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if the task is cancelled, and otherwise builds pageBreaks and the page count by
     * adding item heights until the space between header and footer overflows.
     */
    private PrintDocumentInfo paginate(AsyncTask task) {

        // list whose items are pages of the document
        ArrayList<Integer> pageItemIndexes = new ArrayList<>();

        PrintPageAdapter adapter = getAdapter();

        // measurement tester
        LinearLayout testLayout = new LinearLayout(themedContext);
        testLayout.setOrientation(LinearLayout.VERTICAL);

        int totalItemCount = adapter.getCount();
        int pageCount = 0;
        // Starts at zero, so the first item with a positive height opens page 1; items of height 0
        // before it open no page.
        int pageHeightWithHeaderFooter = 0;
        int heightToBePrinted = 0;
        for (int i = 0; i < totalItemCount; ++i) {

            if(task != null && task.isCancelled())  {
                return null;
            }

            View view = adapter.getView(i, testLayout, pageCount, -1);
            measureView(view);

            int viewHeight = view != null ? view.getMeasuredHeight() : 0;
            heightToBePrinted += viewHeight;

            // Worked case: with 1000 px of space and items of 400 px each, item 0 opens page 1,
            // item 1 reaches 800, and item 2 reaches 1200 and opens page 2. The breaks are then 1
            // and 2.
            if (heightToBePrinted > pageHeightWithHeaderFooter) {

                if(pageCount > 0) {
                    // The item before this one ends the page just filled; before the first page
                    // there is nothing to close.
                    pageItemIndexes.add(i-1);
                }

                pageCount++;

                // header
                View header = adapter.getHeaderView(testLayout, pageCount, 0);
                measureView(header);
                int headerHeight = header != null ? header.getMeasuredHeight() : 0;

                // footer
                View footer = adapter.getFooterView(testLayout, pageCount, 0);
                measureView(footer);
                int footerHeight = footer != null ? footer.getMeasuredHeight() : 0;

                // The space for items is derived from the full pageHeight, not the printable
                // height; each new page recomputes it from its own header and footer.
                pageHeightWithHeaderFooter = pageHeight - verticalPadding - headerHeight - footerHeight;

                // The view is requested again with the new page number, since it may differ, and
                // it is measured again.
                view = adapter.getView(i, testLayout, pageCount, -1);
                measureView(view);
                // The running height restarts with this item alone; an item taller than the space
                // still gets a page to itself, because the next item overflows again.
                heightToBePrinted = view != null ? view.getMeasuredHeight() : 0;
            }
        }
        // add last page end anchor
        pageItemIndexes.add(totalItemCount-1);
        // With no items this stores -1 and the page count stays 0.
        pageBreaks = FileUtils.toIntArray(pageItemIndexes);

        PrintDocumentInfo info = new PrintDocumentInfo.Builder(getDocumentName() + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();

        return info;
    }

    /**
     * Reads the view's layout params without a check, so every view passed in must have them. For
     * MATCH_PARENT the result is exactly pageWidth minus horizontalPadding wide, and pageHeight
     * minus verticalPadding high.
     */
    private void measureView(View view) {
        if (view != null) {
            view.measure(
                    ViewGroup.getChildMeasureSpec(
                            View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                            horizontalPadding,
                            view.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(
                            View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY),
                            verticalPadding,
                            view.getLayoutParams().height));
        }
    }

    /**
     * Returns false when cancelled. Otherwise it returns true if no map was given or at least one
     * page was recorded in it.
     */
    private boolean drawPages(AsyncTask task, PrintedPdfDocument pdfDocument, PageRange[] pages, SparseIntArray pageIndexMap, int pageCount) {

        int pageNo = 0;

        PrintPageAdapter adapter = getAdapter();

        LinearLayout rootView = null;
        LinearLayout contentView = null;

        // Maps layout pixels onto the PDF page, which is measured in points; at 300 dpi the factor
        // comes to about 72/300.
        float scale = Math.min((float)pdfDocument.getPageWidth() / pageWidth, (float)pdfDocument.getPageHeight() / pageHeight);

        int totalItemCount = adapter.getCount();
        for (int itemNo = 0; itemNo < totalItemCount; ++itemNo) {

            if(task != null && task.isCancelled())  {
                return false;
            }

            // skip if out of range
            if(!isPageInRange(pages, pageNo)) {
                // Jumps to the last item of the skipped page; the loop increment then moves on to
                // the first item of the next page.
                itemNo = pageBreaks[pageNo];
                pageNo++;
                continue;
            }

            // A page is built lazily at its first item, which keeps skipped pages from creating
            // views.
            if (rootView == null) {

                rootView = new LinearLayout(themedContext);

                // fill all page space
                rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootView.setOrientation(LinearLayout.VERTICAL);

                View header = adapter.getHeaderView(rootView, pageNo, pageCount);
                if(header != null) {
                    rootView.addView(header);
                }

                contentView = new LinearLayout(themedContext);

                // content takes the space left between header and footer
                contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                contentView.setOrientation(LinearLayout.VERTICAL);

                rootView.addView(contentView);

                if (pageIndexMap != null) {
                    // Keys run 0, 1, 2 in insertion order, and the value is the page number drawn.
                    pageIndexMap.append(pageIndexMap.size(), pageNo);
                }
            }

            View view = adapter.getView(itemNo, contentView, pageNo, pageCount);
            contentView.addView(view);

            // The footer is added only after all of the page's items, so it ends up below the
            // content area.
            if ((itemNo == pageBreaks[pageNo])) {
                // footer
                View footer = adapter.getFooterView(rootView, pageNo, pageCount);
                if(footer != null) {
                    rootView.addView(footer);
                }

                // render current page
                PdfDocument.Page pdfPage = pdfDocument.startPage(pageNo);
                // Scale comes before translate, so the translation is given in unscaled pixel
                // units.
                pdfPage.getCanvas().scale(scale, scale);
                pdfPage.getCanvas().translate(translateX, translateY);

                // The root view is measured and laid out before drawing, since it is never
                // attached to a window.
                measureView(rootView);
                rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
                rootView.draw(pdfPage.getCanvas());

                pdfDocument.finishPage(pdfPage);

                // Clearing the root view makes the next item start a new page.
                rootView = null;
                pageNo++;
            }
        }

        return pageIndexMap == null || pageIndexMap.size() != 0;
    }

    /**
     * Returns true only when the printable width or height differs from the previous call, which
     * is always the case on the first call with a media size.
     */
    private boolean updateMetrics(PrintAttributes newAttributes) {

        // A missing resolution falls back to 72 dpi; otherwise the larger of the two axes is used.
        int printerDpi = newAttributes.getResolution() != null ?
                Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi()) : 72;

        if (printerDpi > 300) {
            printerDpi = 300;
        }

        // refresh context when DPI is changed
        if(themedContext == null || themedContext.getResources().getConfiguration().densityDpi != printerDpi) {
            Configuration config = new Configuration();

            config.densityDpi = printerDpi;
            themedContext = appContext.createConfigurationContext(config);
            themedContext.setTheme(R.style.PrintContentTheme);

            // Takes the density the new context actually reports, so every conversion below
            // matches the context used for layout.
            printerDpi = themedContext.getResources().getConfiguration().densityDpi;
        }

        int marginLeft = 0;
        int marginTop = 0;
        int marginRight = 0;
        int marginDown = 0;

        PrintAttributes.Margins minMargins = newAttributes.getMinMargins();
        if (minMargins != null) {
            // Margins are in thousandths of an inch, so a 500 mil margin at 300 dpi becomes 150
            // px.
            marginLeft = (int) (newAttributes.getMinMargins().getLeftMils() * (float) printerDpi / 1000f);
            marginRight = (int) (newAttributes.getMinMargins().getRightMils() * (float) printerDpi / 1000f);
            marginTop = (int) (newAttributes.getMinMargins().getTopMils() * (float) printerDpi / 1000f);
            marginDown = (int) ((float) printerDpi * newAttributes.getMinMargins().getBottomMils() / 1000f);
        }

        // These are fixed paddings in mils; at 300 dpi they come to 153, 78, 117 and 78 px.
        int paddingLeft = (int) (512f * printerDpi / 1000f);
        int paddingTop = (int) (262f * printerDpi / 1000f);
        int paddingRight = (int) (393f * printerDpi / 1000f);
        int paddingDown = (int) (262f * printerDpi / 1000f);

        // The padding never falls below the printer's minimum margin on any side.
        paddingLeft = Math.max(paddingLeft, marginLeft);
        paddingRight = Math.max(paddingRight, marginRight);
        paddingTop = Math.max(paddingTop, marginTop);
        paddingDown = Math.max(paddingDown, marginDown);

        // Only the padding beyond the printer margin is shifted; with no margins this equals the
        // full left and top padding.
        translateX = paddingLeft - marginLeft;
        translateY = paddingTop - marginTop;

        boolean sizeChanged = false;
        if (newAttributes.getMediaSize() != null) {
            pageWidth = (int) (newAttributes.getMediaSize().getWidthMils() * (float) printerDpi / 1000f);
            horizontalPadding = paddingLeft + paddingRight;
            int w = pageWidth - marginLeft - marginRight;
            // Change is detected only on the printable size; density alone does not mark the
            // layout as changed.
            if(printableWidth != w) {
                printableWidth = w;
                sizeChanged = true;
            }
            pageHeight = (int) ((float) printerDpi * newAttributes.getMediaSize().getHeightMils() / 1000f);
            verticalPadding = paddingTop + paddingDown;
            int h = pageHeight - marginTop - marginDown;
            if(printableHeight != h) {
                printableHeight = h;
                sizeChanged = true;
            }
        }
        else {
            Log.e(TAG, "newAttributes.getMediaSize() == null");

            // Without a media size the page fields keep their old values, and only the printable
            // size gets fallback values.
            printableWidth = 2481;
            printableHeight = 3507;
        }

        // The printable size is capped at these values, which also means a larger size reported on
        // the next call counts as a change again.
        if (printableHeight > 3507 || printableWidth > 2481) {
            Log.e(TAG, "mPageHeight > 3507 || mPageWidth > 2481");
            printableWidth = 2481;
            printableHeight = 3507;
        }

        return sizeChanged;
    }

    /**
     * Writes every page at 300 dpi on A4 with no margins, running the same three steps without any
     * cancellation.
     */
    public void writeToFile(File outFile) {

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        PrintAttributes attributes = builder
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("id", "label", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .build();

        // immediately after building
        updateMetrics(attributes);

        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(appContext, attributes);

        // Must come after updateMetrics, which creates the themed context and page sizes that
        // paginate relies on.
        PrintDocumentInfo info = paginate(null);
        if(info == null) {
            Log.e(TAG, "info == null");
            return;
        }

        // With null ranges every page is drawn, and with no map drawPages returns true whenever
        // drawing completes.
        boolean printPdf = drawPages(null, pdfDocument, null, null, info.getPageCount());
        if(!printPdf) {
            Log.e(TAG, "!printPdf");
            return;
        }

        // printPdf
        try {
            pdfDocument.writeTo(new FileOutputStream(outFile));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The PDF document is closed whether or not the write succeeded.
            pdfDocument.close();
        }
    }
}
