/*
 * A retryable, cause-less RequestException whose message is the request key, then ": !", then its
 * version.
 */
package app.ipc;

import app.context.ActionContextImpl;

public final class StaleRequestException extends RequestException
{

   public StaleRequestException(BundleSource request){
      super(request, ((ActionContextImpl)request).key + ": !" + ((ActionContextImpl)request).version, null, true, 4);
   }
}
