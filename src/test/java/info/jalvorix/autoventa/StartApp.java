package info.jalvorix.autoventa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the host here, from Main with the real manifest, application
 * class and resources; prints the menu and saves a screenshot. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		System.out.println(main.getString(R.string.app_name) + ":");
		for (int i = 0; i < menu.getCount(); i++) {
			System.out.println("  " + menu.getItemAtPosition(i));
		}
		View pantalla = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/main.png")).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}
}
