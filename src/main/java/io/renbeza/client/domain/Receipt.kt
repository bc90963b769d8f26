package io.renbeza.client.domain

import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp
import java.util.Locale

/**
 * A receipt is an object that contains information about a Renbeza interaction with the environment.
 */
interface Receipt : Pos, Output {
    /**
     * The receipt id, which is the receipt token of this receipt.
     */
    val receiptId: ReceiptId?
        get() = receiptToken

    /**
     * The receipt token assigned to this receipt.
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "1.4.2")
    val receiptToken: ReceiptToken?

    /**
     * The request id linked to this receipt.
     */
    val requestId: String?

    /**
     * The store related to the transaction. Null denotes missing.
     */
    val store: Store?

    /**
     * The entity related to the transaction. Null denotes missing.
     */
    val entity: Entity?

    /**
     * The card scheme. Null denotes missing.
     */
    val scheme: Scheme?

    /**
     * The template id for this receipt.
     */
    val templateId: String?

    /**
     * The locale of this receipt.
     */
    val locale: Locale?

	/**
	 * The recommended minimum number of characters in a row for the receipt.
	 */
	val minWidthInChars: Int

    /**
     * The number of data rows if the receipt is arranged in a format of rows.
     */
    val rows: Int

    /**
     * Whether the receipt is immutable.
     */
    override fun immutable(): Boolean

    /**
     * Returns the value of the field.
     */
    operator fun get(field: String): String?

    /**
     * Returns the value of the row.
     */
    operator fun get(row: Int, width: Int? = null): String?

    /**
     * Returns the value of the block.
     */
    operator fun get(block: Char, width: Int? = null): String?

    /**
     * Returns the name of the field.
     */
    fun name(field: String): String?

    /**
     * Returns the receipt formatted using the specified [width] (optional), [justify] (optional) and [pad] (optional) arguments.
     * Width defines the width of the areas field names and values. Justify denotes whether fields and values should be justified.
     * Pad optionally defines what character the width of the name and value fields should be padded with.
     */
    fun format(width: Int? = null, justify: Boolean = true, pad: Char? = '-'): String?

    override fun <T> toOutput(type: OutputType<T>, width: Int?, height: Int?, format: String?): T

    /**
     * Implementations must override this; the interface gives no default.
     */
    override fun toString(): String

    /**
     * Field, row and block keys of a receipt.
     */
    companion object Keys : Iterable<String> {

	    /**
	     * Any new FIELD_ constant must also be added to fields, or contains and iteration will not
	     * see it.
	     */
	    const val FIELD_TYPE = "TYPE"
	    const val FIELD_AC = "AC"
	    const val FIELD_AED = "AED"
	    const val FIELD_AI = "AI"
	    const val FIELD_AID = "AID"
	    const val FIELD_AMN = "AMN"
	    /**
	     * This field and the other 2.1.0 fields are annotated with Outcome.NULL for
	     * RenbezaApp.LessThan that version.
	     */
	    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "2.1.0")
	    const val FIELD_AMOUNT_SURCHARGE = "AMOUNT_SURCHARGE"
	    const val FIELD_ARC = "ARC"
	    const val FIELD_ATC = "ATC"
	    const val FIELD_ATERM = "ATERM"
	    const val FIELD_AUTH_RESULT = "AUTH_RESULT"
	    const val FIELD_AUTH_CODE = "AUTH_CODE"
	    const val FIELD_CARD_NAME = "CARD_NAME"
	    const val FIELD_CARD_SCHEME = "CARD_SCHEME"
	    const val FIELD_CONTACTLESS_USED = "CONTACTLESS_USED"
	    const val FIELD_AMOUNT = "AMOUNT"
	    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "2.1.0")
	    const val FIELD_AMOUNT_SUBTOTAL = "AMOUNT_SUBTOTAL"
	    const val FIELD_CURRENCY = "CURRENCY"
	    const val FIELD_CVM_USED = "CVM_USED"
	    const val FIELD_DATE = "DATE"
	    const val FIELD_PARTIAL_PAN = "PARTIAL_PAN"
	    const val FIELD_MN = "MN"
	    const val FIELD_MONETARY_VALUE = "MONETARY_VALUE"
	    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "2.1.0")
	    const val FIELD_MONETARY_VALUE_SUBTOTAL = "MONETARY_VALUE_SUBTOTAL"
	    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "2.1.0")
	    const val FIELD_MONETARY_VALUE_SURCHARGE = "MONETARY_VALUE_SURCHARGE"
	    const val FIELD_PIN_USED = "PIN_USED"
	    const val FIELD_PSN = "PSN"
	    const val FIELD_STAN = "STAN"
	    const val FIELD_STORE_NAME = "STORE_NAME"
	    const val FIELD_STORE_ADDRESS = "STORE_ADDRESS"
	    const val FIELD_STORE_CITY = "STORE_CITY"
	    const val FIELD_STORE_PHONE = "STORE_PHONE"
	    const val FIELD_STORE_COUNTRY = "STORE_COUNTRY"
	    const val FIELD_STORE_BRN = "STORE_BRN"
	    const val FIELD_STORE_ZIP = "STORE_ZIP"
	    const val FIELD_SVPA = "SVPA"
	    const val FIELD_TCC = "TCC"
	    const val FIELD_TERM = "TERM"
	    const val FIELD_TIME = "TIME"

	    /**
	     * The ROW_ values are not row positions. Pass the constant itself as the row key to
	     * get(row, width), not 1 to 15.
	     */
	    const val ROW_1 = 101058054
	    const val ROW_2 = 134744072
	    const val ROW_3 = 185273099
	    const val ROW_4 = 202116108
	    const val ROW_5 = 218959117
	    const val ROW_6 = 235802126
	    const val ROW_7 = 252645135
	    const val ROW_8 = 269488144
	    const val ROW_9 = 303174162
	    const val ROW_10 = 320017171
	    const val ROW_11 = 336860180
	    const val ROW_12 = 353703189
	    const val ROW_13 = 370546198
	    const val ROW_14 = 387389207
	    const val ROW_15 = 404232216

	    /**
	     * Block keys are passed to get(block, width).
	     */
	    const val BLOCK_A = 'A'

	    const val BLOCK_B = 'B'

	    const val BLOCK_S = 'S'

	    /**
	     * Minimum recommended width for a receipt.
	     */
	    const val MIN_WIDTH_IN_CHARS = 24

	    /**
	     * All field keys.
	     */
	    @JvmStatic
	    val fields: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
	    	// The lazy delegate with PUBLICATION mode may run this initializer on several threads
	    	// at once, but only one resulting set is ever returned.
	    	unmodifiableSetOf(
					FIELD_AC, FIELD_AED, FIELD_AI, FIELD_AID, FIELD_AMN, FIELD_AMOUNT, FIELD_AMOUNT_SUBTOTAL,
					FIELD_AMOUNT_SURCHARGE, FIELD_ARC, FIELD_ATC, FIELD_ATERM, FIELD_AUTH_RESULT, FIELD_AUTH_CODE, FIELD_CARD_NAME, FIELD_CARD_SCHEME,
					FIELD_CONTACTLESS_USED, FIELD_CURRENCY, FIELD_CVM_USED, FIELD_DATE, FIELD_PARTIAL_PAN, FIELD_MN, FIELD_MONETARY_VALUE,
					FIELD_MONETARY_VALUE_SUBTOTAL, FIELD_MONETARY_VALUE_SURCHARGE, FIELD_PIN_USED, FIELD_PSN, FIELD_STAN, FIELD_STORE_ADDRESS,
					FIELD_STORE_BRN, FIELD_STORE_CITY, FIELD_STORE_COUNTRY, FIELD_STORE_NAME, FIELD_STORE_PHONE, FIELD_STORE_ZIP, FIELD_SVPA, FIELD_TCC,
					FIELD_TERM, FIELD_TIME, FIELD_TYPE
			)
		}

	    /**
	     * All row keys.
	     */
	    @JvmStatic
	    val rows: Set<Int> by lazy(LazyThreadSafetyMode.PUBLICATION) {
	    	// Unlike Receipt.rows, this is the set of row keys, not a count of data rows.
	    	unmodifiableSetOf(
					ROW_1, ROW_2, ROW_3, ROW_4, ROW_5, ROW_6, ROW_7, ROW_8, ROW_9, ROW_10, ROW_11, ROW_12, ROW_13, ROW_14, ROW_15
			)
		}

	    /**
	     * All block keys.
	     */
	    @JvmStatic
	    val blocks: Set<Char> by lazy(LazyThreadSafetyMode.PUBLICATION) {
	    	// This set covers BLOCK_S, BLOCK_A and BLOCK_B only.
	    	unmodifiableSetOf(BLOCK_S, BLOCK_A, BLOCK_B)
		}

	    /**
	     * Checks field keys only, so row and block keys always give false.
	     */
	    @JvmStatic
	    operator fun contains(field: String): Boolean = fields.contains(field)

	    /**
	     * Iterating Keys yields only field keys.
	     */
	    override fun iterator(): Iterator<String> = fields.iterator()
    }
}
