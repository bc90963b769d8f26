package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.amountOf as amountOfCurrency
import io.renbeza.client.domain.schemeOf as schemeOfId
import io.renbeza.client.domain.usernamePasswordOf as usernamePasswordOfKey

/**
 * The domain helpers under one name, for Java and for calls written as `DomainUtil.name(...)`.
 * Each forwards to its part: the `DomainUtil__*Kt` classes and the top-level functions of this
 * package.
 */
object DomainUtil {

    /** See [amountOf][io.renbeza.client.domain.amountOf]. */
    @JvmStatic
    fun amountOf(minor: Long, currency: Any): Amount = amountOfCurrency(minor, currency)

    /** Whether [receiver] holds digits only; see [DomainUtil__CountryKt.digitsOnly]. */
    @JvmStatic
    fun digitsOnly(receiver: CharSequence): Boolean = DomainUtil__CountryKt.digitsOnly(receiver)

    /** See [usernamePasswordOf][io.renbeza.client.domain.usernamePasswordOf]. */
    @JvmStatic
    fun usernamePasswordOf(
        username: CharArray,
        password: ByteArray,
        key: RenbezaKey,
        enabled: Boolean = true,
        unlockToken: CharArray? = null
    ): UsernamePassword = usernamePasswordOfKey(username, password, key, enabled, unlockToken)

    /** See [schemeOf][io.renbeza.client.domain.schemeOf]. */
    @JvmStatic
    fun schemeOf(id: Int, name: String? = null): Scheme = schemeOfId(id, name)

    /** The processor whose terminal prefix starts [terminalId]; `null` if none. */
    @JvmStatic
    fun processor(terminalId: String?): PaymentProcessors? = DomainUtil__StoreKt.processor(terminalId)

    /** The batch type of the first character of [type]; `null` if [type] is null or blank. */
    @JvmStatic
    fun batchTypeOf(type: String?): BatchType? = DomainUtil__BatchKt.batchTypeOf(type)

    /** A set of [elements] that cannot be changed. */
    @JvmStatic
    fun <T> unmodifiableSetOf(vararg elements: T): Set<T> = DomainUtil__ReceiptKt.unmodifiableSetOf(*elements)

    /** The token of a card token. */
    @JvmStatic
    fun component1(token: CardToken): String = DomainUtil__CardTokenKt.component1(token)

    /** The provider of a card token. */
    @JvmStatic
    fun component2(token: CardToken): PaymentServiceProvider = DomainUtil__CardTokenKt.component2(token)

    /** The surcharge of [transaction] as an amount; `null` without surcharge. */
    @JvmStatic
    fun getAmountSurcharge(transaction: Transaction): Amount? = DomainUtil__TransactionKt.getAmountSurcharge(transaction)

    /** The amount of [transaction] less its surcharge. */
    @JvmStatic
    fun getAmountWithoutSurcharge(transaction: Transaction): Amount = DomainUtil__TransactionKt.getAmountWithoutSurcharge(transaction)
}
