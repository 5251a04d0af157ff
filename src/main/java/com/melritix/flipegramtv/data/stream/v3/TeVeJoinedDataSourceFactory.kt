/*
 * Creates data sources that choose their real delegate only when opened, based on the URI scheme.
 * A tdjoin URI is parsed into pieces and read by a TeVeJoinedDataSource. A tdfile URI is read by a
 * TdDataSource. Any other scheme goes to the fallback factory, as does a missing client or an
 * empty piece list. The client is fetched from clientProvider on every open. Transfer listeners
 * added earlier are replayed onto each new delegate, and read, getUri and headers forward to
 * whichever delegate is current.
 */
package com.melritix.flipegramtv.data.stream.v3

import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import org.drinkless.tdlib.Client

class TeVeJoinedDataSourceFactory(
    private val clientProvider: () -> Client?,
    private val defaultFallbackFactory: DataSource.Factory,
    private val onActiveDataSourceChanged: ((TdDataSource?) -> Unit)? = null
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        return object : DataSource {
            private var delegate: DataSource? = null
            private val transferListeners = mutableListOf<TransferListener>()

            override fun open(dataSpec: DataSpec): Long {
                val scheme = dataSpec.uri.scheme
                val client = clientProvider()
                // For tdjoin, each piece is opened through TdDataSource when a client exists,
                // otherwise through the fallback factory.
                val factory = if (client != null) TdDataSource.Factory(client) else defaultFallbackFactory
                Log.i("TeVeUniversalDS", "[open] uri=${dataSpec.uri} scheme=$scheme pos=${dataSpec.position} len=${dataSpec.length}")
                delegate = when (scheme) {
                    "tdjoin" -> {
                        val pieces = TeVeJoinedUriParser.parse(dataSpec.uri)
                        if (pieces.isEmpty()) {
                            Log.e("TeVeUniversalDS", "Error: tdjoin URI no produjo piezas validas: ${dataSpec.uri}")
                            defaultFallbackFactory.createDataSource()
                        } else {
                            TeVeJoinedDataSource(factory, pieces, client, onActiveDataSourceChanged)
                        }
                    }
                    "tdfile" -> {
                        if (client != null) {
                            TdDataSource(client).also {
                                // The callback receives the new source before it is opened.
                                onActiveDataSourceChanged?.invoke(it)
                            }
                        } else {
                            Log.e("TeVeUniversalDS", "Error: client es null para tdfile: ${dataSpec.uri}")
                            defaultFallbackFactory.createDataSource()
                        }
                    }
                    else -> defaultFallbackFactory.createDataSource()
                }
                // Every branch of the when assigns a source, so delegate is never null here.
                val opened = delegate!!
                transferListeners.forEach { opened.addTransferListener(it) }
                return opened.open(dataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                // With no delegate, before open or after close, read returns -1, the value of
                // C.RESULT_END_OF_INPUT.
                return delegate?.read(buffer, offset, length) ?: -1
            }

            override fun addTransferListener(transferListener: TransferListener) {
                // Listeners are kept and handed to each delegate chosen at open time.
                transferListeners.add(transferListener)
                // A listener added after open also reaches the current delegate, and it stays
                // stored for delegates chosen by later opens.
                delegate?.addTransferListener(transferListener)
            }

            override fun getUri(): Uri? = delegate?.uri
            override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: emptyMap()
            /**
             * Listeners are kept across close, and the next open picks a delegate afresh.
             */
            override fun close() {
                delegate?.close()
                delegate = null
            }
        }
    }
}
