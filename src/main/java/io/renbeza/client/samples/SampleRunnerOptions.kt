/*
 * Supplies client options for sample runs. Logging uses the given output type. The handler is
 * taken from SampleRunner's shared one at construction. Client, failure and request callbacks all
 * go to SampleRunner's single SampleClientHandler.
 */
package io.renbeza.client.samples

import android.content.Context
import io.renbeza.client.ClientOptions
import io.renbeza.client.LogOptions
import io.renbeza.client.OutputType
import io.renbeza.client.domain.Integrator

class SampleRunnerOptions( type: OutputType<*>, context: Context, integrator: Integrator )
    : ClientOptions(
    context,
    integrator ) {
    
    override val logOptions = LogOptions( 2, null, type )
    override val handler = SampleRunner.obtainSharedHandler()
    override val clientHandler get() = SampleRunner.clientHandler
    override val failureHandler get() = SampleRunner.clientHandler
    override val requestHandler get() = SampleRunner.clientHandler
    
}
