/*
 * Tracks the exchange terms for one deposit and withdraw coin pair: the rate, the deposit limits
 * and the miner fee, refreshed from the market info endpoint. It also requests deposit addresses
 * for the pair. Construction starts a background thread that fetches once, then every ten minutes
 * posts a refresh through the Handler until stop clears the shared flag. A successful reply
 * overwrites the four numbers and then notifies each registered listener.
 */
package org.telegram.ShapeShift;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ShapeShiftMarket
{
    public ShapeShiftCoin depositCoin, withdrawCoin;
    /**
     * All zero until the first successful refresh.
     */
    public double rate = 0, minimumDeposit = 0, maximumDeposit = 0, minerFee = 0;

    protected ArrayList<ShapeShiftMarketUpdateEvent> updateEvents;
    /**
     * Bound to the constructing thread, which must have a Looper or construction throws; refreshes
     * after the first run on that thread.
     */
    protected final Handler mHandler = new Handler();
    /**
     * Shared between the thread calling stop and the loop thread; true keeps the loop running.
     */
    protected volatile AtomicBoolean updateFlag;

    public ShapeShiftMarket(ShapeShiftCoin deposit, ShapeShiftCoin withdraw)
    {
        depositCoin = deposit;
        withdrawCoin = withdraw;

        updateEvents = new ArrayList<>();

        updateFlag = new AtomicBoolean();
        updateFlag.set(true);

        // Every market owns a running thread from here until stop is called.
        beginUpdateLoop();
    }

    protected void beginUpdateLoop()
    {
        // ten minutes between refreshes
        final long sleepTime = 60 * 10 * 1000;

        // The flag is read only after each sleep, so the thread can outlive stop by up to ten
        // minutes, and one more refresh is posted if stop comes mid-sleep.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                update();

                while (updateFlag.get())
                {
                    try
                    {
                        // An interrupt lands in the catch, is logged, and the loop goes on while
                        // the flag is set.
                        Thread.sleep(sleepTime);

                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                update();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.e("ShapeShiftMarket", "Could not update market information: " + e.toString());
                    }
                }

                Log.d("ShapeShiftMarket", "Stopping update loop");
            }
        });

        thread.start();
    }

    /**
     * Only clears the flag; the thread exits after its current sleep, and listeners stay
     * registered.
     */
    public void stop()
    {
        updateFlag.set(false);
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
                    Log.d("ShapeShiftMarket", "Updating market " + ShapeShiftMarket.this.toString());

                    update(res);
                }
                catch (Exception e)
                {
                    Log.e("ShapeShiftMarket", "Could not update market information: " + e.toString());
                }
            }
        };

        // The URL ends with the pair name, e.g. deposit BTC and withdraw LTC give
        // marketinfo/btc_ltc.
        String data[] = {ShapeShiftApiUrl.URL_MARKET_INFO + toString(), "GET"};
        update.execute(data);
    }

    /**
     * Error replies are logged and leave the old values in place, with no listener called.
     */
    protected void update(String res) throws Exception
    {
        JSONObject obj = new JSONObject(res);

        if (obj.has("error"))
        {
            Log.e("ShapeShiftMarket", obj.getString("error"));

        }
        else
        {
            update(obj);
        }
    }

    /**
     * Values are set one at a time, so if a later key is missing, the earlier ones are already
     * overwritten and no listener is called.
     */
    protected void update(JSONObject obj) throws Exception
    {
        rate = obj.getDouble("rate");
        // The service's limit is stored as the maximum deposit.
        maximumDeposit = obj.getDouble("limit");
        minimumDeposit = obj.getDouble("minimum");
        minerFee = obj.getDouble("minerFee");

        for (ShapeShiftMarketUpdateEvent event : updateEvents)
        {
            event.marketUpdateEvent(this);
        }
    }

    /**
     * An error reply calls the event with a null address; a failed request or an unreadable reply
     * is only logged, and the event is not called.
     */
    public void getDepositAddress(String withdrawAddress, String returnAddress, final ShapeShiftDepositAddressEvent event) throws Exception
    {
        AsyncConnectionTask getAddr = new AsyncConnectionTask()
        {
            @Override
            protected void onPostExecute(String res)
            {
                try
                {
                    JSONObject obj = new JSONObject(res);

                    if (obj.has("error"))
                    {
                        Log.e("ShapeShiftMarket", obj.getString("error"));

                        event.depositAddressEvent(depositCoin, withdrawCoin, null);
                    }
                    else
                    {
                        String depositAddress = obj.getString("deposit");

                        event.depositAddressEvent(depositCoin, withdrawCoin, depositAddress);
                    }
                }
                catch (Exception e)
                {
                    Log.e("ShapeShiftMarket", "Could not get deposit address: " + e.toString());
                }
            }
        };

        // The third element makes AsyncConnectionTask write the parameters as a request body, e.g.
        // withdrawal W and return R on pair btc_ltc give withdrawal=W&pair=btc_ltc&return=R, with
        // values not URL-encoded.
        String data[] = {ShapeShiftApiUrl.URL_SHIFT, "GET", "withdrawal=" + withdrawAddress + "&pair=" + toString() + "&return=" + returnAddress};
        getAddr.execute(data);
    }

    /**
     * The list is iterated during each refresh, so adding or removing from inside a listener's
     * callback throws ConcurrentModificationException.
     */
    public void addUpdateEvent(ShapeShiftMarketUpdateEvent event)
    {
        updateEvents.add(event);
    }

    public void removeUpdateEvent(ShapeShiftMarketUpdateEvent event)
    {
        updateEvents.remove(event);
    }

    @Override
    public String toString()
    {
        // Pair name used in request URLs, e.g. btc_ltc; needs both coins to have a symbol.
        return depositCoin.toString() + "_" + withdrawCoin.toString();
    }
}
