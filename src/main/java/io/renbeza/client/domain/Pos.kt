package io.renbeza.client.domain

import android.os.PersistableBundle

/**
 * Something made at, or on behalf of, a point of sale (PoS), carrying the PoS's own data.
 */
interface Pos {

    /**
     * Data of the PoS, passed along unchanged; `null` if none.
     */
    val posData: PersistableBundle?
}
