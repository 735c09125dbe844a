/*
 * Holds one coin's name, symbol, image URL and availability, and can refresh them from the
 * service's coin list or ask the service whether an address is valid for the coin. Both network
 * calls go through AsyncConnectionTask, and their results arrive in onPostExecute on the main
 * thread. There, the listeners in updateEvents hear of a refresh, and a passed callback hears a
 * validation result. The symbol selects both the entry read from the coin list and the path used
 * for validation.
 */
package org.telegram.ShapeShift;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShapeShiftCoin
{
    public String name, symbol, imageUrl;
    public boolean available = false;

    /**
     * Listeners run after each successful refresh in the order added; the same listener added
     * twice is called twice.
     */
    protected ArrayList<ShapeShiftCoinUpdateEvent> updateEvents;

    /**
     * Starts a refresh at once; name and imageUrl stay null and available false until the reply is
     * handled.
     */
    public ShapeShiftCoin(String symbol) throws Exception
    {
        this.symbol = symbol;

        construct();
        update();
    }

    /**
     * Called by every constructor, directly or through this(...), so the listener list is never
     * null.
     */
    protected void construct()
    {
        updateEvents = new ArrayList<>();
    }

    public ShapeShiftCoin(String name, String symbol, String imageUrl, boolean available)
    {
        this.name = name;
        this.symbol = symbol;
        this.imageUrl = imageUrl;
        this.available = available;

        construct();
    }

    /**
     * Copies the four fields only; listeners are not carried over and no request is made.
     */
    public ShapeShiftCoin(ShapeShiftCoin clone)
    {
        this(clone.name, clone.symbol, clone.imageUrl, clone.available);
    }

    protected void update()
    {
        AsyncConnectionTask update = new AsyncConnectionTask()
        {
            @Override
            protected void onPostExecute(String res)
            {
                try
                {
                    update(res);
                }
                catch (Exception e)
                {
                    Log.e("ShapeShiftCoin", "Could not update coin information: " + e.toString());
                }
            }
        };

        String data[] = {ShapeShiftApiUrl.URL_GET_COINS, "GET"};
        update.execute(data);
    }

    /**
     * A reply with an error key is logged, and the fields and listeners are left untouched.
     */
    protected void update(String res) throws Exception
    {
        JSONObject result = new JSONObject(res);

        if (result.has("error"))
        {
            Log.e("ShapeShiftCoin", result.getString("error"));
        }
        else
        {
            update(result);
        }
    }

    protected void update(JSONObject obj) throws Exception
    {
        // The coin list is keyed by symbol, so a symbol missing from it throws here before any
        // field changes.
        JSONObject coin = (JSONObject) obj.get(symbol);

        // available is true only for the exact status string available.
        available = ((String) coin.get("status")).equals("available");
        name = coin.getString("name");
        // The symbol is replaced by the service's spelling, which later requests and toString then
        // use.
        symbol = coin.getString("symbol");
        imageUrl = coin.getString("image");

        for (ShapeShiftCoinUpdateEvent event : updateEvents)
        {
            event.coinUpdateEvent(this);
        }
    }

    /**
     * An error reply reports false to the event; a failed request or an unreadable reply is only
     * logged, and the event is not called.
     */
    public void validateAddress(final String address, final ShapeShiftAddressEvent event)
    {
        AsyncConnectionTask validate = new AsyncConnectionTask()
        {
            @Override
            protected void onPostExecute(String res)
            {
                try
                {
                    JSONObject result = new JSONObject(res);

                    if (result.has("error"))
                    {
                        event.addressValidatedEvent(ShapeShiftCoin.this, address, false);
                    }
                    else
                    {
                        // A missing isvalid key throws and is logged, with no callback.
                        boolean isValid = (Boolean) result.get("isvalid");
                        event.addressValidatedEvent(ShapeShiftCoin.this, address, isValid);
                    }
                }
                catch (Exception e)
                {
                    Log.e("ShapeShiftCoin", "Could not validate address: " + e.toString());
                }
            }
        };

        // Address and symbol are placed in the path as given, e.g. address abc and symbol BTC give
        // validateAddress/abc/BTC.
        String data[] = {ShapeShiftApiUrl.URL_VALIDATE_ADDRESS + address + "/" + symbol, "GET"};
        validate.execute(data);
    }

    public void addUpdateEvent(ShapeShiftCoinUpdateEvent event)
    {
        updateEvents.add(event);
    }

    public void removeUpdateEvent(ShapeShiftCoinUpdateEvent event)
    {
        updateEvents.remove(event);
    }

    @Override
    public String toString()
    {
        // Lower-case symbol, used as one half of a market pair name; throws if symbol is null.
        return symbol.toLowerCase();
    }
}
