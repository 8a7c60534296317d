/*
 * Shows clients ordered by route and by their order within the route, and colours a row red when
 * the client has debt. It lets the user filter the list by one route, and print or preview two
 * reports: pending collections and billing per client. The options menu and the btnMenu button
 * share one toggle, and rutaItemSelected records whether a route filter is on. Each report dialog
 * calls a private helper that builds and prepares the document, picks a printer from the first
 * aplicacion entity, and returns the PrinterManager result, which a Toast shows. ClientesAdapter
 * builds a ClienteRow for each client; initialize lays out its views once and setEntity fills
 * them.
 */
package info.jalvorix.autoventa.ui.guia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.misc.Ruta;
import info.jalvorix.autoventa.print.agenda.CobrosPendientesDocument;
import info.jalvorix.autoventa.print.agenda.FacturacionPorClienteDocument;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.print.PrinterManager;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.ArrayList;
import java.util.List;

public class ClienteTablePanel extends EntityTablePanel {

	/**
	 * Item ids count up from Menu.FIRST; the order argument given to menu.add sets the display
	 * order, not these ids.
	 */
	private static final int COBROS_PENDIENTES = Menu.FIRST;
	private static final int FACTURACION = Menu.FIRST + 1;
	private static final int FILTRO_RUTA = Menu.FIRST + 2;
	
	/**
	 * Built on first use and then cached, so it holds the route descriptions read at that moment.
	 */
	private ArrayAdapter<CharSequence> rutasAdapter;
	/**
	 * Holds the route dialog so its choice listener can close it; the print methods declare local
	 * variables with the same name that shadow this field.
	 */
	private AlertDialog alert = null;
	/**
	 * Position of the chosen route in getRutas() and in the adapter, or -1 when no route filter is
	 * applied; it also sets which entry is preselected when the dialog reopens.
	 */
	private int rutaItemSelected = -1;
	/**
	 * Kept so the btnMenu path can retitle the same menu item; it stays null until the options
	 * menu is created, which is why the filter methods check for null.
	 */
	private MenuItem menuRutas = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The delete button is hidden for clients.
		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		ocultarBoton(btnDelete);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added first but given order 3, so it is listed after the two report items.
		menuRutas = menu.add(Menu.NONE, FILTRO_RUTA, 3, "Filtro por Rutas");
        menu.add(Menu.NONE, COBROS_PENDIENTES, 1, "Cobros pendientes");
        menu.add(Menu.NONE, FACTURACION, 2, "Facturación por cliente");
        return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case FACTURACION:
        	imprimirFacturacion();
            break;
        case COBROS_PENDIENTES:
        	imprimirCobrosPendientes();
            break;
        case FILTRO_RUTA:
        	// Acts as a toggle: with no filter it opens the route chooser, otherwise it removes
        	// the current filter.
        	if (rutaItemSelected == -1){
        		rutaFilterDialog(item);
        	}else{
        		quitarFiltroRuta(item);
        	}
        	break;
        }
        // Returns true for any item, including ids not handled above.
        return true;
    }
	
	@Override
	public void onClick(View v) {
		// The header menu button runs the same filter toggle as the menu item, passing the stored
		// menu item so its title stays in step.
		if(v.getId() == R.id.btnMenu){
			if (rutaItemSelected == -1){
        		rutaFilterDialog(menuRutas);
        	}else{
        		quitarFiltroRuta(menuRutas);
        	}
		}else{
			super.onClick(v);
		}
	}
	
	/**
	 * The dialog cannot be dismissed without a choice. "Si" prints to the configured printer,
	 * "Previsualizar" sends the report to the console, and "No" closes. The client set and the
	 * seller are read when a button is clicked.
	 */
	private void imprimirCobrosPendientes(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cobros Pendientes");
	    builder.setMessage("Imprimir");
		builder.setIcon(R.drawable.icon);
	    builder.setCancelable(false);
	    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	            	Toast.makeText(ClienteTablePanel.this, 
	            			imprimirCobrosPendientes(false, getVendedor(), getSelectedClientes()), 
	            			Toast.LENGTH_SHORT).show();
	           }
	    });
	    builder.setNeutralButton("Previsualizar", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	           	   Toast.makeText(ClienteTablePanel.this, 
	           			imprimirCobrosPendientes(true, getVendedor(), getSelectedClientes()), 
	           			Toast.LENGTH_SHORT).show();
	           }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Same three-button flow as the pending-collections dialog, but it produces the
	 * billing-per-client report.
	 */
	private void imprimirFacturacion(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Facturación");
	    builder.setMessage("Imprimir");
		builder.setIcon(R.drawable.icon);
	    builder.setCancelable(false);
	    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	            	Toast.makeText(ClienteTablePanel.this, 
	            			imprimirFacturacion(false, getVendedor(), getSelectedClientes()), 
	            			Toast.LENGTH_SHORT).show();
	           }
	    });
	    builder.setNeutralButton("Previsualizar", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	           	   Toast.makeText(ClienteTablePanel.this, 
	           			imprimirFacturacion(true, getVendedor(), getSelectedClientes()), 
	           			Toast.LENGTH_SHORT).show();
	           }
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private void rutaFilterDialog(final MenuItem menuItem){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setIcon(R.drawable.icon);
	    alt_bld.setTitle("Ruta");
	    // With no filter active, the first route is preselected; otherwise the route that is
	    // currently filtered.
	    alt_bld.setSingleChoiceItems(getRutaAdapter(), rutaItemSelected == -1 ? 0 : rutaItemSelected,
	    		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	// The clicked position is mapped back through a fresh getRutas() call, so it
	        	// matches the cached adapter only while the routes keep the same codigo ordering.
	        	Ruta ruta = (Ruta)getRutas().get(item);
	        	rutaItemSelected = item;
	        	// For a route with id 7 the filter becomes "id_ruta=7".
	        	setFilter("id_ruta="+ruta.getId());
	        	alert.cancel();
	        	// After the filter is applied, the menu item becomes a "remove filter" action and
	        	// the panel title gets the route description appended.
	        	if (menuItem != null)
	        		menuItem.setTitle("Quitar Filtro");
	        	((TextView)findViewById(R.id.txtEntityTablePanelTitle)).setText(getEntityMapping().getPlural() + " - " + ruta.getDescripcion());
	        }
	    });
	    alert = alt_bld.create();
	    alert.show();
	}
	
	/**
	 * Undoes everything rutaFilterDialog sets: the title, the filter, the menu text and the
	 * selected index.
	 */
	private void quitarFiltroRuta(MenuItem menuItem){
		((TextView)findViewById(R.id.txtEntityTablePanelTitle)).setText(getEntityMapping().getPlural());
		// Passing null clears the filter, so the list shows all clients again.
		setFilter(null);
		if (menuItem!=null)
			menuItem.setTitle("Filtro por Rutas");
		rutaItemSelected = -1;
	}
	
	protected ArrayAdapter<CharSequence> getRutaAdapter(){
		if (rutasAdapter == null){
			rutasAdapter = new ArrayAdapter<CharSequence>(
		    		this, 
		    		android.R.layout.select_dialog_singlechoice,
		    		new ArrayList<CharSequence>());
			Ruta ruta;
		    for(Entity entity : getRutas()){
		    	ruta = (Ruta)entity;
		    	rutasAdapter.add(ruta.getDescripcion());
		    }
		}
		return rutasAdapter;
	}
	
	protected BaseAdapter configureAdapter() {
		return new ClientesAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return ClientePanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return ClienteTabbedPanel.class;
	}

	@Override
	protected String[] getColumnsApplyQuery() {
		// Columns searched when the user types a query in the table panel.
		return new String[] {"codigo", "razonsocial", "nombrecomercial", "via", "poblacion", "telefono", "movil"};
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("cliente");
	}

	@Override
	protected boolean isMenu() {
		return true;
	}
	
	/**
	 * Returns true only when the client has a liquidacion and no invoices.
	 */
	@Override
	protected boolean removeEntity(Entity entity) {
		Cliente cliente = (Cliente)entity;
		return (cliente.getLiquidacion() != null && cliente.getFacturas().isEmpty());
	}

	/**
	 * Picks the output target. Preview forces type "N/C" to "console"; a configured type of "PDF"
	 * becomes type "N/C" to "PDF"; any other type keeps the configured printer. When not
	 * previewing, the configured type is compared with equals, so it must not be null.
	 */
	private String imprimirFacturacion(boolean previsualizar, Vendedor vendedor, List<Entity> clientes) {
		FacturacionPorClienteDocument facturacionPorClienteDocument = new FacturacionPorClienteDocument(vendedor, clientes);
		facturacionPorClienteDocument.prepare();
		Aplicacion aplicacion = getAplicacion();
    	String printerType = aplicacion.getTipoImpresora();
    	String printer = aplicacion.getImpresora();
		if (previsualizar) {
			printerType = "N/C";
			printer = "console";
		} else if (printerType.equals("PDF")) {
			printerType="N/C";
			printer = "PDF";
		}
		// A new PrinterManager is created for each print, and getAplicacion() runs its query
		// again.
		PrinterManager pm = new PrinterManager(this, getAplicacion());
		return pm.imprimir(facturacionPorClienteDocument.toString(printerType), printer);
	}

	/**
	 * Same printer selection as imprimirFacturacion, applied to the pending-collections document.
	 */
	private String imprimirCobrosPendientes(boolean previsualizar, Vendedor vendedor, List<Entity> clientes) {
		CobrosPendientesDocument cobrosPendientesDocument = new CobrosPendientesDocument(vendedor, clientes);
		cobrosPendientesDocument.prepare();
		Aplicacion aplicacion = getAplicacion();
    	String printerType = aplicacion.getTipoImpresora();
    	String printer = aplicacion.getImpresora();
		if (previsualizar) {
			printerType = "N/C";
			printer = "console";
		} else if (printerType.equals("PDF")) {
			printerType="N/C";
			printer = "PDF";
		}
		PrinterManager pm = new PrinterManager(this, getAplicacion());
		return pm.imprimir(cobrosPendientesDocument.toString(printerType), printer);
	}
	
	private Aplicacion getAplicacion() {
		// Uses the first aplicacion entity; get(0) throws if there is none.
		return (Aplicacion)getWorkspace().getEntities("aplicacion", null, null).get(0);
	}
	
	private Vendedor getVendedor() {
		// The report is issued for the first vendedor entity.
		return (Vendedor)getWorkspace().getEntities("vendedor", null, null).get(0);
	}

	@Override
	protected String getDefaultOrder() {
		// Clients are listed by route and then by their position in that route.
		return "id_ruta, ordenruta";
	}

	/**
	 * With no selection, every loaded client is used, so any route filter carries over to the
	 * reports. Otherwise each selected id is loaded: ids [3, 9] give two clients.
	 */
	private List<Entity> getSelectedClientes(){
		List<Entity> entities = new ArrayList<Entity>();
		if (getSelectedEntities() == null || getSelectedEntities().isEmpty())
			entities.addAll(getEntities());
		else
			for (Integer id : getSelectedEntities()){
				entities.add(getWorkspace().getEntity(getEntityMapping().getEntityName(), id));
			}
		return entities;
	}
	
	protected List<Entity> getRutas(){
		return getWorkspace().getEntities("ruta", null, "codigo");
	}
	
	protected boolean isMultiCliente(){
		// Reads the first empresa on each call; ClienteRow calls this for every row it fills.
		Empresa empresa = (Empresa)getWorkspace().getEntities("empresa", null, null).get(0);
		return empresa.getMultiCliente();
	}
	
	/**
	 * Plugs ClienteRow into the base adapter so each list entry uses the client layout.
	 */
	protected class ClientesAdapter extends EntitiesAdapter {

		public ClientesAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new ClienteRow(context, entity, position);
		}
		
	}
	
	/**
	 * A multi-line client row: icons with the code and company name, then the trade name, then the
	 * address and phone, then the seller and the debt.
	 */
	protected class ClienteRow extends EntityRow{

		private TextView txtCodigo;
		private TextView txtRazonSocial;
		private TextView txtNombreComercial;
		private TextView txtVia;
		private TextView txtVendedor;
		private TextView txtTotalDeuda;
		private ImageView imgFactura;
		private ImageView imgCobro;
		
		public ClienteRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity entity, int position) {
			// The icons are created before the text views, so they come first on the first line.
			imgFactura = createImageView(R.drawable.factura);
			imgCobro = createImageView(R.drawable.cobro);

			txtCodigo = createTextView("codigo");
			txtCodigo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			
			txtRazonSocial = createTextView("razonsocial");
			txtRazonSocial.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			// Starts the next line of the row.
			newLine();
			
			txtNombreComercial = createTextView("nombrecomercial");
			txtNombreComercial.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			
			newLine();

			txtVia = createTextView("via");

			newLine();
			
			// The seller and the debt total share the last line.
			txtVendedor = createTextView("vendedor");

			txtTotalDeuda = createTextView("totalDeuda");
			
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			Cliente cliente = (Cliente)entity;
			
			// One colour, red for clients with debt, is applied to every text field below.
			int color = cliente.tieneDeuda() ? Color.RED : Color.WHITE;
			
			txtCodigo.setText(cliente.getCodigo());
			txtCodigo.setTextColor(color);

			txtRazonSocial.setText(cliente.getRazonSocial());
			txtRazonSocial.setTextColor(color);

			txtNombreComercial.setText(cliente.getNombreComercial());
			txtNombreComercial.setTextColor(color);

			// The via field shows the address and the phone, for example "Calle Mayor 3 -
			// 600000000".
			txtVia.setText(cliente.getVia() + " - " + cliente.getTelefono());
			txtVia.setTextColor(color);

			// The debt label is cleared for clients without debt.
			if (cliente.tieneDeuda()){
				txtTotalDeuda.setText("Total Deuda : " + StringFormater.format(cliente.getTotalDeuda(), "##,###,###.##"));
				txtTotalDeuda.setTextColor(color);
			}else{
				txtTotalDeuda.setText("");
			}
			
			// The seller is shown only in multi-client companies, with "Sin vendedor" when none is
			// assigned.
			if (isMultiCliente()){
				txtVendedor.setText(cliente.getVendedor() != null ? cliente.getVendedor().getNombre() : "Sin vendedor");
				txtVendedor.setBackgroundColor(Color.WHITE);
				txtVendedor.setTextColor(Color.BLUE);
			}else{
				txtVendedor.setVisibility(View.GONE);
			}
			// The icons are hidden by collapsing them to zero size
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imgFactura.getLayoutParams();
			// 32 pixels when the client has an invoice today; otherwise 0, which hides the icon.
			lp.width = cliente.tieneFacturaHoy() ? 32 : 0;
			lp.height = cliente.tieneFacturaHoy() ? 32 : 0;
			imgFactura.setLayoutParams(lp);
			
			// The collection icon follows the same rule, based on whether there is a collection
			// today.
			lp = (LinearLayout.LayoutParams)imgCobro.getLayoutParams();
			lp.width = cliente.tieneCobroHoy() ? 32 : 0;
			lp.height = cliente.tieneCobroHoy() ? 32 : 0;
			imgCobro.setLayoutParams(lp);
		}
		
	}
	
}
