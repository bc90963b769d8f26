/*
 * Holds one shared Amount built from -1 and currency code DKK.
 */
package app.transaction;

import io.renbeza.client.domain.Amount;

public abstract class DefaultAmount
{
    public static final Amount defaultAmount = new Amount(-1L, "DKK");
    
}
