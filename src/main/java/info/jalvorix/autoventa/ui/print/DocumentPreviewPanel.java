/*
 * Shows a plain-text document, taken from the "text" extra of the launching intent, as a zoomable
 * HTML preview and turns it into a shareable PDF. onCreate renders the text through getContentPage
 * into a WebView. The Compartir button and the options-menu item with id 100 both call generatePDF
 * on the same extra. generatePDF writes previsualizacion.pdf to the public Downloads folder and
 * splits pages at "< NEW PAGE >" markers. Only after the file is written does it offer the file
 * through an ACTION_SEND chooser.
 */
package info.jalvorix.autoventa.ui.print;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannedString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfWriter;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

public class DocumentPreviewPanel extends Activity implements View.OnClickListener
{

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.documentpreview);

      WebView wv = (WebView) findViewById(R.id.preview_text);
      // The null base URL fits a page that is self-contained inline HTML. The intent must carry a
      // "text" string, because getContentPage dereferences it before anything is shown.
      wv.loadDataWithBaseURL(null, getContentPage(), "text/html", "utf-8", null);
      wv.getSettings().setBuiltInZoomControls(true);
      wv.getSettings().setSupportZoom(true);

      Button buttonCompartir = (Button) findViewById(R.id.btnCompartir);
      buttonCompartir.setOnClickListener(this);
   }

   private String getContentPage()
   {
      StringBuffer buff = new StringBuffer();
      buff.append("<html>");
      buff.append("<head>");
      buff.append("<style type=\"text/css\">");
      buff.append("body{background:#000000;line-height: 10px;}");
      buff.append("pre{font-size:12px;color:#FFFFFF;background:#000000}");
      buff.append("</style>");
      buff.append("</head>");
      buff.append("<body>");
      buff.append("<pre>");
      // Page markers are first swapped for a placeholder that has no HTML special characters,
      // because Html.toHtml escapes < and > into entities. The surviving placeholder is then
      // replaced by a real hr tag, so "A\r< NEW PAGE >\rB" renders as A, a horizontal rule, then
      // B.
      buff.append(Html.toHtml(new SpannedString(getIntent().getExtras().getString("text").replaceAll("\\< NEW PAGE \\>",
               "*** hr ***"))).replaceAll("\\*\\*\\* hr \\*\\*\\*", "<hr>"));
      buff.append("</pre>");
      buff.append("</body>");
      buff.append("</html>");
      // Carriage returns come out of Html.toHtml as &#13; entities. They are stripped so they do
      // not show inside the pre block.
      return buff.toString().replaceAll("&#13;", "");
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      super.onCreateOptionsMenu(menu);

      // Item id 100 is the value onOptionsItemSelected matches to start PDF generation.
      menu.add(0, 100, 100, "Compartir");

      return true;
   }

   @Override
   public void onClick(final View v)
   {
      if (v.getId() == R.id.btnCompartir) {
         generatePDF(getIntent().getExtras().getString("text"));
      }
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {

      switch (item.getItemId()) {
         default:
            break;
         case 100:
            generatePDF(getIntent().getExtras().getString("text"));
            break;
      }
      // Every item is reported as handled, including ids this switch ignores.
      return true;
   }

   @SuppressWarnings("unused")
   protected void compartir(final String html)
   {
      File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

      try {
         File outputFile = new File(outputDir, "previsualizacion.txt");
         BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
         bw.write(html.toString());
         bw.close();

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
         Uri uri = Uri.fromFile(outputFile);
         shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
         startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.app_name)), 100);
      }
      catch (IOException e) {
         Log.e("Preview", "Error", e);
      }
   }

   protected void generatePDF(final String html)
   {
      File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      File pdfFile = new File(outputDir, "previsualizacion.pdf");
      Document document = new Document();
      FileOutputStream out = null;
      try {
         out = new FileOutputStream(pdfFile);
         PdfWriter.getInstance(document, out);
         document.open();

         Font font = new Font(Font.FontFamily.COURIER, 10, Font.NORMAL);

         // The text is split on carriage returns only. StringTokenizer merges consecutive
         // delimiters, so an empty stretch between two \r characters produces no Phrase, and any
         // \n stays inside the token text.
         StringTokenizer st = new StringTokenizer(html, "\r");
         while (st.hasMoreElements()) {
            String s = st.nextToken();
            // A token that contains the marker is dropped whole, including any text around the
            // marker. newPage is skipped when the marker is the last token, so a trailing marker
            // adds no empty page.
            if (s.contains("< NEW PAGE >")) {
               Log.i("DocPre", "Nueva página");
               if (st.hasMoreElements()) {
                  document.newPage();
               }
            }
            else {
               document.add(new Phrase(s, font));
            }
         }
         // Only a page started after this call would be A5, so every page keeps the default A4,
         // whose width holds the sheets' 87 columns in this font.
         document.setPageSize(PageSize.A5);
         document.close();

      }
      catch (Exception e) {
         e.printStackTrace();
         // A missing or partial PDF is not shared.
         Main.mostrarMensaje(this, "Error al generar el PDF: " + e.getMessage());
         return;
      }
      finally {
         try {
            // out stays null when the FileOutputStream constructor itself failed, leaving nothing
            // to close. This block also runs before the return in the catch above.
            if (out != null) {
               out.close();
            }
         }
         catch (IOException e) {
            Log.e("DocPre", "Error", e);
         }
      }

      // Reached only after the PDF was written and the stream closed. The file is shared as a file
      // URI built from its path.
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("application/pdf");

      i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
      Uri uri = Uri.fromFile(pdfFile);
      i.putExtra(Intent.EXTRA_STREAM, uri);

      startActivityForResult(Intent.createChooser(i, getString(R.string.app_name)), 100);

   }
}
