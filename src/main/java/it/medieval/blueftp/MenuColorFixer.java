package it.medieval.blueftp;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Method;

// Helper usato per impostare il colore del testo delle voci del menu espanso quando si usa
// il tema legacy.

final class MenuColorFixer implements Runnable, MenuBuilder.Callback
{
    private final int expandedMenuId;
    private final boolean enabled;
    private final ColorStateList textColor;
    private final Handler handler;
    
    private boolean postPending;
    private MenuBuilder.Callback originalCallback;
    
    public MenuColorFixer(final Context context)
    {
        super();
        
        // Se abbiamo qualunque errore durante l'accesso ai metodi della classe disabilitiamo
        // completamente l'hack.
        
        this.expandedMenuId = Resources.getSystem().getIdentifier("expanded_menu", "id", "android");
        
        // Every reflective handle and the system id must be present, or the feature stays off for
        // the whole instance.
        final boolean enabled = this.expandedMenuId != 0 &&
                                viewRootNamesMethod != null &&
                                rootViewMethod != null &&
                                instanceMethod != null &&
                                SdkVersion.isAtLeastApi24() &&
                                ThemeUtils.isLegacyTheme(context);
        
        this.enabled = enabled;
        // textColor and handler stay null when the feature is disabled. Code that uses them must
        // first check enabled or originalCallback.
        this.textColor = enabled ? context.getResources().getColorStateList(android.R.color.primary_text_dark) : null;
        this.handler = enabled ? new Handler() : null;
    }
    
    // Installa sul menu la callback personalizzata tramite reflection.
    
    public final synchronized boolean installCallback(final Menu menu)
    {
        boolean installed = false;
            
        if (this.enabled)
        {
            try
            {
                final Class<?> cls = menu.getClass();
                final Method getContextMethod = cls.getDeclaredMethod("getContext");
                final Method setCallbackMethod = cls.getDeclaredMethod("setCallback", new Class[] { MenuBuilder.Callback.class });

                setCallbackMethod.setAccessible(true);
                getContextMethod.setAccessible(true);

                final Object context = getContextMethod.invoke(menu);

                if (context instanceof Activity)
                {
                    final Window window = ((Activity)context).getWindow();

                    if (window instanceof MenuBuilder.Callback)
                    {
                        this.originalCallback = (MenuBuilder.Callback)window;
                        // Replaces the window callback with this object. From here on, every
                        // callback must be forwarded to originalCallback.
                        setCallbackMethod.invoke(menu, this);
                        installed = true;
                    }
                }
            }
            catch (final Throwable ignored)
            {
                // On any failure, no forwarding target is kept, so the callbacks act as no-ops.
                this.originalCallback = null;
            }
        }

        return installed;
    }

    // Inoltra la selezione della voce alla callback originale.
    
    @Override
    public final synchronized boolean onMenuItemSelected(final MenuBuilder menu, final MenuItem item)
    {
        // Returns false when no callback was installed, so the selection is treated as unhandled.
        return (this.originalCallback != null) ? this.originalCallback.onMenuItemSelected(menu, item) : false;
    }

    // Effettua il set delle proprieta' del testo qualora la callback sia stata preventivamente installata.
    
    @Override
    public final synchronized void onMenuModeChange(final MenuBuilder menu)
    {
        if (this.originalCallback != null)
        {
            this.originalCallback.onMenuModeChange(menu);
            // The recolor is posted rather than run inline, so it happens after the menu views are
            // rebuilt for the new mode.
            this.handler.post(this);
        }
    }
    
    // Resetta l'attesa dell'esecuzione differita.
    
    public final synchronized void clearPending()
    {
        this.postPending = false;
    }

    // Schedula il fix del colore: la prima chiamata segna solo l'attesa, la successiva
    // posta il fix con ritardo. Ritorna true se il fix e' stato postato.
    
    public final synchronized boolean schedule()
    {
        boolean success = false;
        
        if (this.enabled && this.originalCallback == null)
        {
            if (this.postPending)
                success = this.handler.postDelayed(this, 200);
            else
                this.postPending = true;
        }
        
        return success;        
    }

    // Fix effettivo del colore del testo delle voci del menu espanso.
    
    @Override
    public final void run()
    {
        try
        {
            // Richiedi la lista dei nomi delle view root, saltando quella in posizione zero.

            final Object instance = instanceMethod.invoke(null);
            final String[] rootViews = (String[])viewRootNamesMethod.invoke(instance);

            // Needs at least two roots, because index zero is always skipped.
            if (rootViews != null && rootViews.length > 1)
            {
                for (int i = 1; i < rootViews.length; i++)
                {
                    final String name = rootViews[i];
                    final View rootView = (View)rootViewMethod.invoke(instance, name);

                    if (rootView != null)
                    {
                        final View expandedMenuView = rootView.findViewById(this.expandedMenuId);

                        if (expandedMenuView instanceof ViewGroup)
                        {
                            final ViewGroup parentLayout = (ViewGroup)expandedMenuView;

                            for (int j = 0; j < parentLayout.getChildCount(); j++)
                            {
                                final View item = parentLayout.getChildAt(j);
                                final View titleText = item.findViewById(android.R.id.title);

                                if (titleText instanceof TextView)
                                {
                                    ((TextView)titleText).setTextColor(this.textColor);
                                    // Also resets each recolored item's background to the platform
                                    // list selector.
                                    item.setBackgroundResource(android.R.drawable.list_selector_background);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (final Throwable ignored)
        {
            ;
        }
    }
    
    
    // Metodi statici per il recupero della lista dei root iniziali.
    
    private final static Method viewRootNamesMethod;
    private final static Method rootViewMethod;
    private final static Method instanceMethod;
    
    /**
     * Looks up the WindowManagerGlobal accessors once. If any one is missing, all three become
     * null, which disables every instance.
     */
    static
    {
        Method namesMethod = null;
        Method viewMethod = null;
        Method getInstanceMethod = null;
        
        try
        {
            // Otteniamo i metodi di accesso a WindowManagerGlobal.
        
            final Class<?> cls = Class.forName("android.view.WindowManagerGlobal");

            namesMethod = cls.getMethod("getViewRootNames");
            viewMethod = cls.getMethod("getRootView", new Class[] { String.class } );
            getInstanceMethod = cls.getMethod("getInstance");
        }
        catch (final Throwable ignored)
        {
            namesMethod = null;
            viewMethod = null;
            getInstanceMethod = null;
        }
        
        viewRootNamesMethod = namesMethod;
        rootViewMethod = viewMethod;
        instanceMethod = getInstanceMethod;
    }
}

// Fine del sorgente /////////////////////////////////////////////////////////////
