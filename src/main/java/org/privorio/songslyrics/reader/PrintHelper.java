/*
 * Sends the content of a WebView to the Android print service as a print job named by docName,
 * using a print adapter created by that WebView.
 */
package org.privorio.songslyrics.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

public class PrintHelper {

    @SuppressLint("NewApi")

    public void printPage(Activity act, WebView webView, String docName) {

        PrintManager printManager = (PrintManager) act.getSystemService(android.content.Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // No attribute is set on the builder, so the job is submitted with default print
        // attributes.
        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        printManager.print(docName, printAdapter, builder.build());

    }

}
