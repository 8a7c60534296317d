/*
 * Lists Articulo records on the generic entity table panel, with each row stacking codigo,
 * descripcion, descripcionpublica and a price line, all in bold. The adapter builds one
 * ArticuloRow per entity. Editing or viewing a row opens ArticuloPanel, and the entity mapping is
 * fetched by the key "articulo", the same key ArticuloPanel uses.
 */
package info.jalvorix.autoventa.ui.stock;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityTablePanel;

/**
 * Panel para mostrar los {@link Articulo} en una lista tabular;
 * 
 */
public class ArticuloTablePanel extends EntityTablePanel
{

   @Override
   protected BaseAdapter configureAdapter()
   {
      return new ArticulosAdapter(this);
   }

   @Override
   protected Class<?> getEditEntityActivityClass()
   {
      return ArticuloPanel.class;
   }

   @Override
   protected Class<?> getViewEntityActivityClass()
   {
      return ArticuloPanel.class;
   }

   @Override
   protected String[] getColumnsApplyQuery()
   {
      // Only these three text columns are returned to the base panel's query hook; precio is not
      // one of them.
      return new String[] { "codigo", "descripcion", "descripcionpublica" };
   }

   @Override
   protected EntityMapping getEntityMapping()
   {
      return getWorkspace().getMapping("articulo");
   }

   protected class ArticulosAdapter extends EntitiesAdapter
   {

      public ArticulosAdapter(final Context context)
      {
         super(context);
      }

      @Override
      protected EntityRow createEntityRow(final Context context, final Entity entity, final int position)
      {
         return new ArticuloRow(context, entity, position);
      }

   }

   protected class ArticuloRow extends EntityRow
   {

      private TextView txtCodigo;
      private TextView txtDescripcion;
      private TextView txtDescripcionPublica;
      private TextView txtPrecio;

      public ArticuloRow(final Context context, final Entity entity, final int position)
      {
         super(context, entity, position);
      }

      @Override
      protected void initialize(final Entity entity, final int position)
      {
         txtCodigo = createTextView("codigo");
         txtCodigo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
         // Calling newLine between the views puts each value on its own line, so the row has four
         // lines instead of side-by-side columns.
         newLine();
         txtDescripcion = createTextView("descripcion");
         txtDescripcion.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
         newLine();
         txtDescripcionPublica = createTextView("descripcionpublica");
         txtDescripcionPublica.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
         newLine();
         txtPrecio = createTextView("precio");
         txtPrecio.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

      }

      @Override
      public void setEntity(final Entity entity)
      {
         super.setEntity(entity);
         // The cast requires every entity reaching this row to be an Articulo.
         Articulo a = (Articulo) entity;
         txtCodigo.setText(a.getCodigo());
         txtDescripcion.setText(a.getDescripcion());
         txtDescripcionPublica.setText(a.getDescripcionPublica());
         // Double.toString formats the price, so a precio of 2.5 shows as "P.V.P. 2.5". precio
         // must be non-null here.
         txtPrecio.setText("P.V.P. " + a.getPrecio().toString());
      }

   }

}
