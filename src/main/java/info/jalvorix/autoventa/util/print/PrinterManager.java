package info.jalvorix.autoventa.util.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.iPrint.btConnection;
import com.iPrint.iObject;
import com.iPrint.iPaperType;
import com.iPrint.iPrint;
import com.iPrint.iPrinters;
import com.iPrint.iSettings;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfWriter;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.ui.print.DocumentPreviewPanel;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.UUID;

/** Impresión de documentos mediante Bluetooth, PDF, consola, ... */
public class PrinterManager {

    public static final String PRINTER_EPSON = "EPSON";
    public static final String PRINTER_PCL = "PCL";
    public static final String PRINTER_NO_CONTROLS = "N/C";
    public static final String PRINTER_PDF = "PDF";
    public static final String CONSOLE = "console";

    private static final String PM = "PrinterManager";
    /**
     * Well-known Serial Port Profile UUID used to open the RFCOMM channel to the printer.
     */
    private static final String B_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothAdapter adapter;
    private Context context;
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private Aplicacion aplicacion;

    public PrinterManager(final Context context, Aplicacion apl) {
        super();
        this.context = context;
        this.aplicacion = apl;
    }

    public String imprimir(String buff, String printerName) {
        String result = "No hay impresora asignada";
        // Checked in this order: any name containing ':' goes to Bluetooth first, even one ending
        // in ".log"; unmatched names return the default message.
        if (printerName.indexOf(":") != -1) {
            result = this.imprimirBluetooth(buff, printerName); // Bluetooth
        } else if (printerName.equals(CONSOLE)) {
            result = this.imprimirConsole(buff); // Consola (pantalla)
        }  else if (printerName.equals(PRINTER_PDF)) {
            result = this.imprimirPdf(buff); // PDF
         } else if (printerName.endsWith(".log")){
            result = this.imprimirFile(buff, printerName);
        }
        return result;
    }

    protected String imprimirBluetooth(final String buff, final String deviceName) {

        String result = "No está disponible el Bluetooth";
        // An invalid address skips every later check and returns the first message.
        if (configureBluetooth(deviceName)) {
            if (adapter == null) {
                result = "No hay disponible bluetooth";
            } else if (!adapter.isEnabled()) {
                result = "Bluetooth desactivado";
            } else if (device == null) {
                result = "No encuentro dispositivo";
            } else {
                result = imprimirBluetooth(buff); // Bluetooth
            }
        }
        return result;

    }

    protected boolean configureBluetooth(final String deviceName) {
        // Android accepts only the "00:11:22:AA:BB:CC" form with uppercase hex digits.
        boolean result = BluetoothAdapter.checkBluetoothAddress(deviceName);
        if (result) {
            Log.i(PM, "Conectando a " + deviceName);
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // Only obtains a device object; nothing is opened until socket.connect().
                device = adapter.getRemoteDevice(deviceName);
                Log.i(PM, "Conectado a " + deviceName);
            }
        } else {
            Log.i(PM, "No disponible " + deviceName);
        }
        return result;
    }

    /**
     * Hands the data to an external print service and reports success without waiting for its
     * outcome.
     */
    protected String imprimirBluetoothBluesLib(final String deviceId, final String buff) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra("MAC", deviceId);
        i.putExtra("DATA", buff);
        i.setComponent(new ComponentName("com.blueslib.android.app",
                "com.blueslib.android.app.PrintService"));
        context.startService(i);
        return "Impresión correcta";
    }

    protected String imprimirBluetooth(final String buff) {
        String result = "Impresión correcta";
        try {

            // Keeps only the leading "major.minor" of the release string, so "8.1.0" parses as
            // 8.1; a release with no dot, such as "13", does not match and is parsed whole as 13.
            double vrs = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
            long factor = this.aplicacion.getFactorBluetooth();
            // Below 10 a secure RFCOMM socket is used, from 10 on an insecure one; methodName only
            // feeds the log line.
            String methodName = (vrs < 10) ? "createRfcommSocket"
                    : "createInsecureRfcommSocket";

            Log.i(PM, Build.VERSION.RELEASE + " " + vrs + " utilizando " + methodName + " factor de espera " + factor);
            UUID uuid = UUID.fromString(B_UUID);
            socket = (vrs < 10) ? device.createRfcommSocketToServiceRecord(uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(uuid);
            Log.i(PM, "Establecido socket con " + device.getAddress());

            socket.connect();
            Log.i(PM, "Conectado socket con " + device.getAddress());

            StringBuffer _cache = new StringBuffer();
            DataOutputStream outStream = new DataOutputStream(
                    socket.getOutputStream());
            for (int i = 0; i < buff.length(); i++) {
                try {
                    // Throttles output to one character every 10 × factor ms, e.g. factor 3 gives
                    // 30 ms per character.
                    Thread.sleep(10 * factor);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                // DataOutputStream.write(int) sends only the low 8 bits of each char.
                outStream.write(buff.charAt(i));
                _cache.append(buff.charAt(i));
                // A form feed ends a page: flush now unless it is the last character (the final
                // flush covers that), then pause 4000 × factor ms, e.g. 12 s for factor 3, before
                // sending the next page.
                if (buff.charAt(i) == '\f') {
                    if (i + 1 < buff.length()) {
                        outStream.flush();
                    }
                    long wait = 4000 * factor;
                    try {
                        Log.i(PM, _cache.toString() + " (" + wait + ")");
                        _cache = new StringBuffer();
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        Log.e(PM, "IE " + e.getLocalizedMessage(), e);
                    }
                }
            }

            // Final pause of 1000 × factor ms after the last flush, before the stream is closed.
            long wait = 1000 * factor;
            Log.i(PM, _cache.toString() + " (" + wait + ")");
            _cache = new StringBuffer();
            outStream.flush();
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Log.e(PM, "IE " + e.getLocalizedMessage(), e);
            }

            outStream.close();
        } catch (IOException e) {
            try {
                // Null when creating the socket threw.
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e2) {
                Log.e(PM, "IO2 " + e.getMessage(), e2);
            }
            Log.e(PM, "IO " + e.getMessage(), e);
            // Creating a socket with Bluetooth off throws an IOException without a message.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
        } catch (SecurityException s) {
            Log.e(PM, "SC " + s.getMessage(), s);
            result = s.getMessage();
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // A failure while closing replaces the result, even after a complete print.
                result = e.getMessage();
                Log.e(PM, "IO " + e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Shows the text on screen through the preview activity instead of printing it.
     */
    protected String imprimirConsole(String buff) {
        final Intent i = new Intent();
        i.setClass(context, DocumentPreviewPanel.class);
        i.putExtra("text", buff);
        context.startActivity(i);
        return "Impresión correcta";
    }

    protected String imprimirFile(String buff, String filename) {
        Log.i(PM, buff.toString());
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The text is offered to the RawBT printer app through a chooser; the file name given is
        // not written to.
        shareIntent.setPackage("ru.a402d.rawbtprinter");
        shareIntent.putExtra(Intent.EXTRA_TEXT,  buff);
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent,  context.getString(R.string.app_name)));
        return "Impresión correcta";
    }

    protected String imprimirPdf(String buff) {
        String result = "Impresión correcta";
        // Always the same file in Downloads, so each preview overwrites the previous one.
        final File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(outputDir, "previsualizacion.pdf");
        Document document = new Document();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            PdfWriter.getInstance(document, out);
            document.open();
            Font font = new Font(Font.FontFamily.COURIER, 10.0f, Font.NORMAL);
            // Lines are split on '\r'; StringTokenizer drops empty tokens, so blank lines do not
            // appear.
            StringTokenizer st = new StringTokenizer(buff, "\r");
            while (st.hasMoreElements()) {
                String s = st.nextToken();
                if (s.contains("< NEW PAGE >")) {
                    Log.i("DocPre", "Nueva página");
                    // A page-break marker only starts a new page when more text follows, so no
                    // empty trailing page is added.
                    if (st.hasMoreElements())
                        document.newPage();
                } else {
                    document.add(new Phrase(s, font));
                }
            }
            // Only a page started after this call would be A5, so every page keeps the default
            // A4, whose width holds the sheets' 87 columns in this font.
            document.setPageSize(PageSize.A5);
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
            // No file is shared when building the PDF failed.
            return e.getMessage();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(PM, "IO " + e.getMessage(), e);
            }
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/pdf");
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        Uri uri = Uri.fromFile(file);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(i, context.getString(R.string.app_name)));
        return result;
    }


    protected String imprimirIPrint(String buff, Context context) {
        String result = "Impresión correcta";

        iSettings set = new iSettings();
        set.SetPaperType(iPaperType.LETTER);
        set.PrinterType(iPrinters.EPSON);
        iPrint p = new iPrint(context);
        btConnection conn = new btConnection();
        conn.Address("00:02:72:B0:7A:7F");
        try {
            conn.Connect();
            p.Connection(conn);
            p.Settings(set);

            if (conn.isConnected()) {

                p.Start();
                iObject ob = new iObject();
                ob.Text(buff);
                p.Add(ob);
                p.End();
                p.Print();
            } else {
                result = conn.ErrorMessage();
            }
        } catch (IOException e) {
            result = e.getMessage();
        }

        return result;
    }

}
