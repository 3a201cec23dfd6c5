package app.crypto;

import android.content.Context;

import com.oplus.tbl.exoplayer2.upstream.DataSource;
import com.oplus.tbl.exoplayer2.upstream.TransferListener;

/**
 * Each call builds a new EncryptSwitchDataSource around a fresh upstream source from
 * upstreamFactory.
 */
public class EncryptDataSourceFactory implements DataSource.Factory {

    public final DataSource.Factory upstreamFactory;
    public final TransferListener listener;

    public final String key;
    public final Context appContext;

    /**
     * @param key The crypt String.
     * @param listener An optional listener.
     * @param upstreamFactory A DataSource factory for creating a DataSource to which this one will delegate.
     */
    public EncryptDataSourceFactory(String key, Context context, TransferListener listener, DataSource.Factory upstreamFactory ) {
        this.key = key;
        // Keeps the application context so a shorter-lived context passed in is not held.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Wrap the upstream source and attach the optional listener
        EncryptSwitchDataSource dataSource = new EncryptSwitchDataSource(key,appContext, upstreamFactory.createDataSource());
        // The listener is optional; when null, no listener is attached.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }





}
