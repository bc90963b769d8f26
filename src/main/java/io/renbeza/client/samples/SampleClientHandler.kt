/*
 * Logs request, completion, failure and disposal callbacks from a sample client and keeps the
 * SampleRunner chain moving. onFinal and onFailure record non-successful outcomes in
 * SampleRunner.requestResults, keyed by request code. onFinal then schedules the next sample on
 * the same client. onDispose schedules it on a fresh client, but only while sample groups are
 * still registered.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.ClientHandler
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestState
import io.renbeza.client.meta.CallbackStats

class SampleClientHandler : RequestHandler, FailureHandler, ClientHandler {
    
    override fun onRequest( request: Request ) {
        request.log.invoke( "SampleRunner - sample request available: %s = %s", request.requestCode, request )
    }
    
    /**
     * Extension used only for the three stat blocks below; stats with a zero count are skipped so
     * empty phases add no log noise.
     */
    fun CallbackStats.logSampleRequestStats( manager: Manager<*> ) {
        if ( count > 0 )
            manager.log.invoke( "SampleRunner - sample request %s stats: %s", name, this )
    }
    
    override fun onFinal( manager: Manager<*>, l: Long?, request: Request?, result: Any? ) {
        manager.log.invoke( "SampleRunner - sample completed: %s = %s: <%s>", l, request, result )
        
        // Stats are logged only when the manager returns a processed entry for this request id.
        manager.processed( request?.id )?.let {
            it.waitStats.logSampleRequestStats( manager )
            it.execStats.logSampleRequestStats( manager )
            it.respStats.logSampleRequestStats( manager )
        }
        
        // A null request also enters this branch, because its null state differs from SUCCEEDED.
        if ( request?.state != RequestState.SUCCEEDED ) {
            request?.requestCode?.let {
                // The first recorded outcome wins, so a Failure stored earlier by onFailure is not
                // replaced by the request state.
                if ( SampleRunner.requestResults?.get( it ) == null )
                    SampleRunner.requestResults?.put( it, request.state )
            }
            // After a non-successful request on a disposed client manager, no next sample is
            // scheduled from here.
            if ( manager.client.clientManager.disposed )
                return
        }
        
        // The result becomes the o argument of the next sample, on the same client.
        SampleRunner.scheduleNext( manager.client, result )
    }
    
    override fun onFailure( manager: Manager<*>, request: Request?, failure: Failure ) {
        manager.log.invoke( failure.error, "SampleRunner - failure: %s = %s -> %s", request?.requestCode ?: "no code", request, failure )
        // Unlike onFinal, this overwrites any earlier entry for the code.
        request?.requestCode?.let { SampleRunner.requestResults?.put( it, failure ) }
    }
    
    override fun onDispose( client: Client, pendingRequests: List<Request> ) {
        client.log.err( null,
            "SampleRunner - client disposed, pending samples may not complete normally: %s -> %s: %s",
            client,
            SampleRunner,
            pendingRequests
        )
        
        // only continue while samples are still registered
        if ( SampleRunner.sampleGroups == null )
            return
        
        // A null client makes scheduleNext build a new client from the stored options.
        SampleRunner.scheduleNext( null, null )
    }
}
