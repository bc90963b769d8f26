/*
 * Creates Handlers whose messages are asynchronous where the platform allows it. On API 28 and
 * later it calls Handler.createAsync through reflection. Earlier versions try the hidden Looper,
 * Callback and boolean constructor, and fall back to a plain Handler if that constructor is
 * missing. On first use, the object wraps such a handler for the main Looper through
 * ClientSupport.
 */
package app.handler

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import client.internal.ClientSupport
import java.lang.reflect.Constructor

object HandlerFactory {
    
    @Volatile private var choreographer: Choreographer? = null
    
    /**
     * Any Throwable from creating or wrapping the handler leaves this null, so initializing the
     * object never fails.
     */
    private val _backgroundThread = try {
        ClientSupport.wrapHandler(HandlerFactory.createHandler(Looper.getMainLooper()), false)
    } catch (t: Throwable) {
        null
    }
    
    @SuppressLint("PrivateApi")
    @JvmStatic
    fun createHandler(looper: Looper) : Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).
                invoke(null, looper) as Handler
        }
        
        // A missing constructor yields null and leads to the plain Handler below.
        var constructor : Constructor<Handler>? = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                java.lang.Boolean.TYPE)
        } catch (t: NoSuchMethodException) {
            null
        }

        if (constructor != null) {
            // hidden async constructor
            return constructor.newInstance(looper, null, true)
        }
        
        return Handler(looper)
    }
}
