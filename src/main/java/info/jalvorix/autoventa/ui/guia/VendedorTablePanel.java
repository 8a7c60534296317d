/*
 * Lists Vendedor records as a two-column table of codigo and nombre, built on the generic entity
 * table panel. The panel supplies the entity mapping, a header and an adapter. The adapter creates
 * one VendedorRow per entity, and each row fills its two text views from the Vendedor it is given.
 * Editing and viewing a row both open VendedorPanel.
 */
package info.jalvorix.autoventa.ui.guia;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityTablePanel;

/**
 * Panel para mostrar los {@link Vendedor} en una lista tabular;
 * 
 */
public class VendedorTablePanel extends EntityTablePanel
{

   @Override
   protected BaseAdapter configureAdapter()
   {
      return new VendedoresAdapter(this);
   }

   @Override
   protected Class<?> getEditEntityActivityClass()
   {
      return VendedorPanel.class;
   }

   @Override
   protected Class<?> getViewEntityActivityClass()
   {
      return VendedorPanel.class;
   }

   @Override
   protected View createHeader()
   {
      return new VendedorHeader(this);
   }

   @Override
   protected EntityMapping getEntityMapping()
   {
      // Looked up by name in the workspace on every call; the panel keeps no copy of the mapping.
      return getWorkspace().getMapping("vendedor");
   }

   protected class VendedorHeader extends EntityHeader
   {

      public VendedorHeader(final Context context)
      {
         super(context);
         // Header columns are added in the same order, codigo then nombre, as the text views
         // created in VendedorRow.initialize, so each heading lines up with its value.
         addColumn("codigo");
         addColumn("nombre");
      }

   }

   protected class VendedoresAdapter extends EntitiesAdapter
   {

      public VendedoresAdapter(final Context context)
      {
         super(context);
      }

      @Override
      protected EntityRow createEntityRow(final Context context, final Entity entity, final int position)
      {
         return new VendedorRow(context, entity, position);
      }

   }

   protected class VendedorRow extends EntityRow
   {

      private TextView txtCodigo;
      private TextView txtNombre;

      public VendedorRow(final Context context, final Entity entity, final int position)
      {
         super(context, entity, position);
      }

      @Override
      protected void initialize(final Entity entity, final int position)
      {
         txtCodigo = createTextView("codigo");
         txtNombre = createTextView("nombre");
      }

      @Override
      public void setEntity(final Entity entity)
      {
         // The base row is updated first. The cast then requires every entity handed to this
         // adapter to be a Vendedor, or a ClassCastException is thrown.
         super.setEntity(entity);
         Vendedor v = (Vendedor) entity;
         txtCodigo.setText(v.getCodigo());
         txtNombre.setText(v.getNombre());
      }

   }

}
