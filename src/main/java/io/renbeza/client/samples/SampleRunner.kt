/*
 * Runs registered sample functions one at a time on a dedicated handler thread, in named groups.
 * Each sample receives the client, a run counter and the previous result. A null return skips the
 * sample at once; otherwise SampleClientHandler schedules the next one when the request finishes.
 * run resets state and posts the first step through scheduleNext. runNextSample pops samples until
 * none remain, then finishRun logs every request, closes the handler and clears the queues.
 * requestResults is shared with SampleClientHandler.
 */
package io.renbeza.client.samples

import android.content.Context
import android.os.Handler
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Handled
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RequestState
import io.renbeza.client.Renbeza
import io.renbeza.client.domain.Integrator
import io.renbeza.client.newHandler
import java.io.Closeable
import java.util.LinkedList

@Suppress( "MemberVisibilityCanPrivate", "unused" )
object SampleRunner : Handled {
    
    private var sharedHandler: Handler? = null
    private var options: ClientOptions? = null
    /**
     * Queue of (group name, samples). finishRun nulls it, which stops
     * SampleClientHandler.onDispose from restarting the chain.
     */
    internal var sampleGroups: MutableList<Pair<String, MutableList<(Client, Long, Any?) -> Boolean?>>>? = null
    private var currentSamples: MutableList<(Client, Long, Any?) -> Boolean?>? = null
    /**
     * Keys are request codes from the client handler and run counters from sample exceptions;
     * insertion order is kept.
     */
    internal var requestResults: LinkedHashMap<Long, Any>? = null
    override var handler: Handler? = null
    private var total = 0
    /**
     * Incremented on every runNextSample call, including the final empty one.
     */
    private var runCounter = 0L
    private var disposeMode = DisposeClient.FIRST
    
    val clientHandler = SampleClientHandler()
    
    @JvmStatic
    fun add( s: String, vararg samples: (Client, Long, Any?) -> Boolean? ): SampleRunner = add( samples.toList(), s )
    
    @JvmStatic
    fun add( vararg samples: (Client, Long, Any?) -> Boolean? ): SampleRunner = add( "samples", *samples )
    
    @JvmStatic
    @JvmOverloads
    fun add( list: List<(Client, Long, Any?) -> Boolean?>, s: String = "samples" ) = apply {
        if ( sampleGroups == null ) sampleGroups = LinkedList()
        sampleGroups?.add( s to list.toMutableList() )
        total += list.size
    }
    
    fun obtainSharedHandler(): Handler {
        val shared = sharedHandler
        // The cached handler is reused only while its looper thread is alive.
        if ( shared == null || shared.looper == null || shared.looper.thread == null || !shared.looper.thread.isAlive )
            sharedHandler = newHandler()
        return sharedHandler!!
    }
    
    /**
     * options is set only by run, so calling this before run throws.
     */
    fun createClient(): Client = Renbeza.clientWithOptionsOrNew( options!! ).also {
        it.log.invoke( "SampleRunner - created new client: %s", it )
    }
    
    fun newOptions( context: Context, integrator: Integrator, type: OutputType<*> ): ClientOptions =
        SampleRunnerOptions( type, context, integrator )
    
    fun scheduleNext( client: Client?, o: Any? ): Client {
        val c = client ?: createClient()
        // With no handler, before run or after finishRun, nothing is posted, yet a client is still
        // returned.
        handler?.post { runNextSample( this, c, o ) }
        return c
    }
    
    @JvmOverloads
    fun run(
            context: Context,
            integrator: Integrator,
            t: DisposeClient? = null,
            type: OutputType<*> = OutputTypes.JSON ): Client {
        
        // Each run starts with fresh results and counter; groups added earlier are kept.
        requestResults = LinkedHashMap()
        runCounter = 0L
        
        handler = newHandler( "sample-runner", true )
        
        options = newOptions( context, integrator, type )
        if ( t != null )
            disposeMode = t
        
        // Renbeza.disposeClient is called only in FIRST mode with no samples registered.
        if ( disposeMode != DisposeClient.NEVER )
            if ( disposeMode == DisposeClient.FIRST && total == 0 )
                Renbeza.disposeClient()
        
        return scheduleNext( null, null )
    }
    
    fun finishRun( client: Client, o: Any? ) {
        // runCounter - 1 excludes the final empty call: with three samples runCounter ends at 4
        // and 3 is logged.
        client.log.invoke( "SampleRunner - samples completed: %s -> %d: %s", client, runCounter - 1, o )
        
        // Failed requests show their stored outcome by request code, or "failure" when none was
        // recorded.
        for ( r in client.clientManager ) {
            if ( r.state == RequestState.SUCCEEDED )
                client.log.invoke( "SampleRunner - processed sample: %s = %s", r.requestCode ?: "no code", r )
            else
                client.log.err( null,
                    "SampleRunner - processed sample: %s = %s: %s",
                    r.requestCode ?: "no code",
                    r,
                    r.requestCode?.let { requestResults?.get( it ) } ?: "failure" )
        }
        
        (handler as? Closeable)?.close()
        handler = null
        
        requestResults = null
        currentSamples = null
        sampleGroups = null
        
        // Only ALL disposes the client used for the run.
        if ( disposeMode == DisposeClient.ALL ) {
            client.clientManager.dispose()
            client.log.invoke( "SampleRunner - disposed used client: %s", client )
        }
    }
    
    @JvmStatic
    fun runNextSample( runner: SampleRunner, fetchedClient: Client, o: Any? ) {
        // take the next sample, moving on to the next group once the current one is used up
        val sample = currentSamples?.removeFirstOrNull() ?: sampleGroups?.removeFirstOrNull()?.let {
            // The group's list becomes current, so its remaining samples are drained before the
            // next group.
            currentSamples = it.second
            fetchedClient.log.invoke( "SampleRunner - running samples: '%s': %s", it.first, fetchedClient )
            it.second.removeFirstOrNull()
        }
        
        runCounter++
        if ( sample != null ) {
            fetchedClient.log.invoke( "SampleRunner - running sample: %d", runCounter )
            try {
                val result = sample( fetchedClient, runCounter, o )
                // A null return skips the sample; true or false leaves scheduling to the client
                // handler callbacks.
                if ( result == null ) {
                    fetchedClient.log.invoke( "SampleRunner - skipped sample: %s", runCounter )
                    runner.scheduleNext( fetchedClient, null )
                }
            } catch ( e: Exception ) {
                fetchedClient.log.invoke( e, "SampleRunner - exception: %s = %s", runCounter, e )
                // An existing entry under this counter stops the chain without scheduling.
                if ( requestResults?.get( runCounter ) != null ) return
                requestResults?.put( runCounter, e )
                runner.scheduleNext( fetchedClient, e )
            }
        } else
            finishRun( fetchedClient, o )
    }
    
    override fun toString(): String = "SampleRunner[$runCounter/$total]"
    
    fun getTotal(): Int = total
    
    /**
     * run checks NEVER and FIRST; finishRun checks ALL.
     */
    enum class DisposeClient {
        NEVER,
        FIRST,
        EXISTING,
        ALL
    }
}
