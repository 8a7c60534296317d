/*
 * Edits an Articulo through a vertical form of nine fields: eight text fields and one check box
 * for controlLote. configureFields builds the form, loadValues copies the selected Articulo into
 * it, and saveEntity copies the form back into that same object. All three methods find their
 * views by the same string keys.
 */
package info.jalvorix.autoventa.ui.stock;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityPanel;

/**
 * Panel para mostrar los detalles de un {@link Articulo};
 * 
 */
public class ArticuloPanel extends EntityPanel
{

   @Override
   protected void configureFields()
   {
      LinearLayout layout = (LinearLayout) findViewById(R.id.layoutEntityFields);
      layout.setOrientation(LinearLayout.VERTICAL);
      // Views are added in display order. The key passed to each create call is the one findField
      // uses later, so renaming a key means changing it in all three methods.
      layout.addView(createField("codigo"));
      layout.addView(createField("descripcion"));
      layout.addView(createField("descripcionpublica"));
      layout.addView(createField("precio"));
      layout.addView(createField("puntoverde"));
      layout.addView(createField("peso"));
      layout.addView(createField("iva"));
      layout.addView(createField("recargoequivalencia"));
      layout.addView(createBooleanField("controlLote"));
   }

   @Override
   public void saveEntity()
   {
      // Mutates the selected entity in place through its setters; nothing here writes it to
      // storage. Numeric text goes through parseStringToDouble, so how an empty or malformed field
      // is handled is decided there.
      Articulo articulo = (Articulo) getSelectedEntity();
      articulo.setCodigo(((EditText) findField("codigo")).getText().toString());
      articulo.setDescripcion(((EditText) findField("descripcion")).getText().toString());
      articulo.setDescripcionPublica(((EditText) findField("descripcionpublica")).getText().toString());
      articulo.setPrecio(parseStringToDouble(((EditText) findField("precio")).getText().toString()));
      articulo.setPuntoVerde(parseStringToDouble(((EditText) findField("puntoverde")).getText().toString()));
      articulo.setIva(parseStringToDouble(((EditText) findField("iva")).getText().toString()));
      articulo.setRecargoEquivalencia(parseStringToDouble(((EditText) findField("recargoequivalencia")).getText().toString()));
      articulo.setPeso(parseStringToDouble(((EditText) findField("peso")).getText().toString()));
      articulo.setControlLote(((CheckBox) findField("controlLote")).isChecked());
   }

   @Override
   protected void loadValues()
   {
      // Each numeric getter is dereferenced with toString and getControlLote with booleanValue, so
      // all of them must be non-null when values are loaded.
      Articulo articulo = (Articulo) getSelectedEntity();
      ((EditText) findField("codigo")).setText(articulo.getCodigo());
      ((EditText) findField("descripcion")).setText(articulo.getDescripcion());
      ((EditText) findField("descripcionpublica")).setText(articulo.getDescripcionPublica());
      ((EditText) findField("precio")).setText(articulo.getPrecio().toString());
      ((EditText) findField("puntoverde")).setText(articulo.getPuntoVerde().toString());
      ((EditText) findField("iva")).setText(articulo.getIva().toString());
      ((EditText) findField("recargoequivalencia")).setText(articulo.getRecargoEquivalencia().toString());
      ((EditText) findField("peso")).setText(articulo.getPeso().toString());
      ((CheckBox) findField("controlLote")).setChecked(articulo.getControlLote().booleanValue());
   }

   @Override
   protected EntityMapping getEntityMapping()
   {
      return getWorkspace().getMapping("articulo");
   }
}
