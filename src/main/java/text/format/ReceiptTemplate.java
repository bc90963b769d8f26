/*
 * Builds receipt layouts as ordered lists of option lines, each tied to a named section object.
 * The constructor runs once per template. It sets the page width, with a floor of 24 columns, and
 * strips section tags out of each line, including tags in nested groups. Each line is then given
 * the first tag it held, or the section of the previous line, and fields named BLOCK are renamed
 * after that section. The static block creates three shared section objects first and then builds
 * three ready-made layouts from them, so the order of statements in that block matters.
 */
package text.format;

import client.internal.ClientSupport;
import client.internal.ProxyCall;
import collections.ArrayUtil;
import collections.ListUtil;
import text.Strings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Lazy;
import strings.StringCompare;

/**
 * Holds an ordered list of receipt lines plus the page width and locale. Equality, hashing and
 * iteration all go through the lines list that the constructor prepares.
 */
public final class ReceiptTemplate implements Iterable<SelectorList> {
    /**
     * Thirty-five lines at 28 columns, covering the store, amount and EMV sections, with a BLOCK
     * field that the constructor renames.
     */
    public static final ReceiptTemplate defaultLayout;
    /**
     * Thirty-two lines at 24 columns, which is exactly the width floor, so the clamp in the
     * constructor leaves it unchanged.
     */
    public static final ReceiptTemplate compactLayout;
    /**
     * Thirty-six lines at 28 columns, which open and close with explicitly suffixed block fields
     * instead of a plain BLOCK field.
     */
    public static final ReceiptTemplate wideLayout;
    /**
     * Shared section tag passed to every store line of all three layouts, so changing it changes
     * every layout built from it.
     */
    public static final CompoundOption storeSection;
    /**
     * Shared section tag for the date, amount, card and terminal lines of all three layouts.
     */
    public static final CompoundOption amountSection;
    /**
     * Shared section tag for the EMV lines. Its name supplies the suffix given to the BLOCK field
     * in the default layout.
     */
    public static final CompoundOption emvSection;
    /**
     * The processed lines, in input order, after the constructor has removed their section tags,
     * pushed the resolved section back onto each one and renamed their BLOCK fields.
     */
    public final ArrayList lines;
    /**
     * Kotlin Lazy whose initializer is a ProxyCall bound to this template. It is forced only by
     * toString, which reads its value as a Map.
     */
    public final Object lazyRoot;
    public final Locale locale;
    /**
     * Column width after clamping: always at least 24.
     */
    public final int width;

    /**
     * Mutates the passed lines in place, removing tags, adding the section and renaming fields.
     * Line objects shared with another template would therefore be changed for both. A null width
     * gives 24, 20 gives 24, and 28 stays 28.
     */
    public ReceiptTemplate(List<SelectorList> list, Integer nPageWidth, Locale locale) {
        super();
        this.locale = locale;
        // widths below 24 columns fall back to 24
        final int effectiveWidth = nPageWidth == null || nPageWidth < 24 ? 24 : nPageWidth;
        // The clamped value is stored, so width never holds less than 24 even when the caller
        // passed a smaller or null width.
        this.width = effectiveWidth;
        // Starting section for lines that appear before any tagged line. For example, if the first
        // two input lines carry no tag, both are assigned this DEFAULT section.
        CompoundOption currentSection = new CompoundOption("DEFAULT");
        // Insertion-ordered map from section tag to section tag. It lets an equal tag seen again
        // resolve to the object already stored.
        final Map sections = new LinkedHashMap();
        sections.put(currentSection, currentSection);
        // Receives the BLOCK fields found in one line. It is drained after every line, so a field
        // is only ever renamed with the section of its own line.
        final LinkedList blockFields = new LinkedList();
        // Pre-sized to the input list's length, because each input line produces exactly one
        // output line.
        ArrayList arraylist = new ArrayList(ListUtil.sizeOf(list));
        for (OptionList optionlist : list) {
            // Strips every tag out of the line, nested groups included, and returns the first one.
            // It also fills blockFields as a side effect, so this call must come before the
            // renaming step below.
            CompoundOption compoundoption = findFirstTag(optionlist, blockFields);
            if (compoundoption != null) {
                // Map.put returns the value previously stored for an equal key. When there was
                // one, that earlier object becomes the current section instead of the new tag, and
                // the map's value is then replaced by the new tag.
                final CompoundOption compoundoption2 = (CompoundOption) sections.put(compoundoption, compoundoption);
                if (compoundoption2 != null) {
                    compoundoption = compoundoption2;
                }
                // A tagged line switches the current section for itself and for every untagged
                // line after it, until the next tagged line.
                currentSection = compoundoption;
            }
            // Puts exactly one section object back onto the line, whether it came from this line's
            // tag or was carried over from an earlier line.
            optionlist.items.push(currentSection);
            // BLOCK fields get the name of the section they belong to as suffix
            if (!blockFields.isEmpty()) {
                // Suffix example: a BLOCK field on a line whose section is named B is renamed to
                // BLOCK_B.
                final String suffix = Strings.concat("_", currentSection.name);
                for (FieldRefOption optionbase : (LinkedList<FieldRefOption>) blockFields) {
                    if (!StringCompare.endsWith(optionbase.name, suffix)) {
                        optionbase.setName(optionbase.name + suffix);
                    }
                }
                // Clearing here keeps a BLOCK field from a later line from being renamed with this
                // line's section.
                blockFields.clear();
            }
            arraylist.add(optionlist);
        }
        // The prepared lines are stored before lazyRoot is created, so the ProxyCall that holds
        // this template sees a filled lines list.
        this.lines = arraylist;
        // LazyThreadSafetyMode.NONE uses no locking, so the first read of the value must not come
        // from several threads at the same time.
        this.lazyRoot = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ProxyCall(1, this));
        final LinkedHashSet<FieldRefOption> linkedhashset = new LinkedHashSet<>();
        int index = 0;
        for (int size = this.lines.size(); index < size; ++index) {
            collectFields((OptionList) this.lines.get(index), linkedhashset);
        }
        final LinkedHashSet linkedhashset2 = new LinkedHashSet();
        for (FieldRefOption optionbase : linkedhashset) {
            linkedhashset2.add(optionbase.name);
        }
        Collections.unmodifiableSet(linkedhashset2);
    }

    /**
     * Returns the first section tag in the line, removing every tag it meets,
     * and collects the fields named BLOCK into the given list.
     */
    public static CompoundOption findFirstTag(OptionList optionlist, LinkedList linkedlist) {
        // Holds the first tag found in traversal order. Later tags are still removed from the line
        // but do not replace it.
        CompoundOption compoundoption = null;
        // An explicit iterator is used so tags can be removed through iterator.remove while the
        // list is being walked, which avoids a ConcurrentModificationException.
        final Iterator iterator = optionlist.items.iterator();
        while (iterator.hasNext()) {
            final Object next = iterator.next();
            CompoundOption compoundoption2;
            // Only tags at this level are removed here; tags inside nested groups are removed by
            // the recursive call on that group. Example: for items [field, tag S, group [tag B]],
            // both tags are removed and S is returned.
            if (next instanceof CompoundOption) {
                iterator.remove();
                compoundoption2 = (CompoundOption) next;
            } else if (next instanceof OptionList) {
                final CompoundOption compoundoption3 = findFirstTag((OptionList) next, linkedlist);
                compoundoption2 = compoundoption3;
            } else {
                CompoundOption compoundoption4 = null;
                // Only a field whose name is exactly BLOCK is collected. Names such as BLOCK_S or
                // BLOCK_B do not match, so they are never renamed.
                if (next instanceof FieldRefOption && Objects.equals(((FieldRefOption) next).name, "BLOCK")) {
                    linkedlist.add(next);
                    compoundoption2 = compoundoption4;
                } else {
                    compoundoption2 = compoundoption4;
                }
            }
            // Keeps the earlier result whenever one exists and takes the new tag only while
            // nothing has been found yet. The net effect is first tag wins.
            CompoundOption compoundoption5 = compoundoption;
            if (compoundoption2 != null && (compoundoption5 = compoundoption) == null) {
                compoundoption5 = compoundoption2;
            }
            compoundoption = compoundoption5;
        }
        // Returns null when neither the line nor its nested groups hold a tag. The constructor
        // then keeps the current section.
        return compoundoption;
    }

    /** Adds every field of the line, nested groups included, to the given set. */
    public static void collectFields(OptionList optionlist, LinkedHashSet linkedhashset) {
        // Walks the items depth first. Items that are neither fields nor nested groups, such as
        // tags or matchers, are skipped. The set keeps first-seen order and drops any field equal
        // to one already added.
        for (final Object next : optionlist.items) {
            if (next instanceof FieldRefOption) {
                linkedhashset.add(next);
            } else if (next instanceof OptionList) {
                collectFields((OptionList) next, linkedhashset);
            }
        }
    }

    /**
     * Passes a null width, so the template uses the 24-column floor.
     */
    public ReceiptTemplate(Locale locale, SelectorList[] lines) {
        this((List) ArrayUtil.asList(lines), null, locale);
    }

    /**
     * Passes a null locale, which equals compares through Objects.equals, so two templates with
     * null locales can still be equal.
     */
    public ReceiptTemplate(SelectorList[] lines, Integer nPageWidth) {
        this((List) ArrayUtil.asList(lines), nPageWidth, null);
    }

    @Override
    public final boolean equals(Object object) {
        // A non-template or null argument returns false. The same instance returns true without
        // comparing any fields.
        if (object instanceof ReceiptTemplate) {
            if (this != object) {
                final ReceiptTemplate other = (ReceiptTemplate) object;
                // Equality rests on width, locale and lines only. lazyRoot is left out, so two
                // templates built from equal lines are equal even though each has its own lazy
                // value.
                if (this.width != other.width || !Objects.equals(this.locale, other.locale) || !Objects.equals(this.lines, other.lines)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(this.width, this.locale, this.lines);
    }

    @Override
    public final Iterator iterator() {
        // Returns the internal ArrayList iterator, so calling remove through it changes this
        // template's lines, and with them its equality and hash.
        return this.lines.iterator();
    }

    @Override
    public final String toString() {
        // Forces the lazy value on the first call. The output is the size of the resulting map, an
        // equals sign, then the lines list.
        return ((Map) ((Lazy) this.lazyRoot).getValue()).size() + "=" + this.lines;
    }

    static {
        // The three sections are assigned before any layout line is built. Static fields start out
        // null, so building the lines first would hand each line a null section.
        storeSection = new CompoundOption("S", new Option[0]);
        amountSection = new CompoundOption("A", new Option[0]);
        emvSection = new CompoundOption("B", new Option[0]);
        // Every entry of this array is filled below. The constructor iterates the list made from
        // it, so an empty slot would reach the loop as null.
        final SelectorList[] defaultLines = new SelectorList[35];
        final char space = ' ';
        // Every line passes its section as the first argument, so each line carries a tag and no
        // line in the static layouts ever inherits a section.
        defaultLines[0] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("STORE_NAME", Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[1] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("STORE_ADDRESS", Optional.OPTIONAL), new OptionSet[0]);
        // A zip and city pattern joined by a single space matcher, marked optional as a whole.
        defaultLines[2] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("STORE_ZIP"), ClientSupport.charMatcher(' '), ClientSupport.newPatternStrict("STORE_CITY"), Optional.OPTIONAL), new OptionSet[0]);
        // The same key is given first through newPattern and then through newPatternStrict, with a
        // space matcher between them. This pairing recurs for many fields below.
        defaultLines[3] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPattern("STORE_PHONE"), ClientSupport.charMatcher(' '), ClientSupport.newPatternStrict("STORE_PHONE"), Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[4] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPattern("STORE_BRN"), ClientSupport.charMatcher(' '), ClientSupport.newPatternStrict("STORE_BRN"), Optional.OPTIONAL), new OptionSet[0]);
        // Blank separator lines use optionalOf instead of requiredOf, in every section of all
        // three layouts.
        defaultLines[5] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        // Separator line: a SEPARATOR pattern with a default of a single dash and the FILL option.
        defaultLines[6] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        defaultLines[7] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        // The extra parts array holds the items that follow the first pattern. Here that is a
        // space and a right-aligned TIME after DATE.
        defaultLines[8] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("DATE"), new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("TIME", Alignment.RIGHT)});
        // Uses an ExcludeOption on the same binding of AMOUNT_SURCHARGE that the next three lines
        // use with IncludeOption. This line and those three therefore carry opposite guards on one
        // binding.
        defaultLines[9] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("TYPE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT", Alignment.RIGHT), new ExcludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[10] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("TYPE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT_SUBTOTAL", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[11] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPattern("AMOUNT_SURCHARGE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT_SURCHARGE", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[12] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPattern("AMOUNT"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[13] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        // PSN appears as a right-aligned, optional group after CARD_NAME, with a colon matcher
        // between its two patterns.
        defaultLines[14] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("CARD_NAME"), new OptionSet[]{ClientSupport.tripleOf(ClientSupport.newPattern("PSN"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("PSN", new IncludeOption()), Optional.OPTIONAL, Alignment.RIGHT)});
        defaultLines[15] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("CARD_SCHEME", Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[16] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("PARTIAL_PAN", Optional.OPTIONAL), new OptionSet[0]);
        // TERM and a dash followed by STAN are nested pairs inside a right-aligned pair. The STAN
        // pattern carries a zero padding of 6 and an IncludeOption.
        defaultLines[17] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPattern("TERM"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.pairOf(ClientSupport.newPatternStrict("TERM"), ClientSupport.pairOf(ClientSupport.charMatcher('-'), ClientSupport.newPatternStrict("STAN", new PadStartOption(new CharPadding('0', 6)), new IncludeOption())), Alignment.RIGHT)});
        defaultLines[18] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("AI"), new OptionSet[0]);
        defaultLines[19] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("AMN", Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[20] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("TCC", Optional.OPTIONAL), new OptionSet[]{ClientSupport.tripleOf(ClientSupport.newPattern("MN"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("MN", new PadStartOption(new CharPadding('0', 10))), Alignment.RIGHT)});
        defaultLines[21] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        defaultLines[22] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        defaultLines[23] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        // From here on the lines are tagged with the EMV section.
        defaultLines[24] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("AID"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AID", Bold.BOLD, Alignment.RIGHT)});
        defaultLines[25] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ATERM"), ClientSupport.buildPattern(": ", new Option[0]), ClientSupport.newPatternStrict("ATERM", Bold.BOLD, Alignment.RIGHT), Optional.OPTIONAL), new OptionSet[0]);
        defaultLines[26] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ARC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("ARC", new IncludeOption())), new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.tripleOf(ClientSupport.newPattern("AC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AC"), Alignment.RIGHT)});
        defaultLines[27] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("AUTH_CODE"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AUTH_CODE", Alignment.RIGHT)});
        defaultLines[28] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("STAN"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("STAN", new PadStartOption(new CharPadding('0', 6))), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AUTH_RESULT", Alignment.RIGHT)});
        defaultLines[29] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        defaultLines[30] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        defaultLines[31] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("CONTACTLESS_USED", Optional.OPTIONAL, Alignment.CENTRE, Bold.BOLD), new OptionSet[0]);
        defaultLines[32] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("CVM_USED", Optional.OPTIONAL, Alignment.CENTRE, Bold.BOLD), new OptionSet[0]);
        // The only field here named exactly BLOCK. Its line's section is emvSection, so the
        // constructor appends an underscore and that section's name to it.
        defaultLines[33] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("BLOCK", Optional.OPTIONAL, Alignment.CENTRE, Bold.BOLD), new OptionSet[0]);
        defaultLines[34] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        // Built at 28 columns, which is above the 24 floor, so the width is kept as given.
        defaultLayout = new ReceiptTemplate(defaultLines, Integer.valueOf(28));
        // The compact layout repeats most of the default lines but changes several of them. All of
        // its lines are built fresh, while the section tags are shared with the other layouts.
        final SelectorList[] compactLines = new SelectorList[32];
        compactLines[0] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("STORE_NAME", Optional.OPTIONAL), new OptionSet[0]);
        compactLines[1] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("STORE_ADDRESS", Optional.OPTIONAL), new OptionSet[0]);
        compactLines[2] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("STORE_ZIP"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("STORE_CITY"), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[3] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPattern("STORE_PHONE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("STORE_PHONE"), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[4] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPattern("STORE_BRN"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("STORE_BRN"), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[5] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        compactLines[6] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        compactLines[7] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        compactLines[8] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("DATE"), new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("TIME", Alignment.RIGHT)});
        compactLines[9] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("TYPE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT", Alignment.RIGHT), new ExcludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[10] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("TYPE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT_SUBTOTAL", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[11] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPattern("AMOUNT_SURCHARGE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT_SURCHARGE", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[12] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPattern("AMOUNT"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        // CVM_USED is placed in the amount section here, instead of at the end of the EMV section
        // as in the default layout.
        compactLines[13] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("CVM_USED", Optional.OPTIONAL), new OptionSet[0]);
        compactLines[14] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("CARD_NAME"), new OptionSet[]{ClientSupport.tripleOf(ClientSupport.newPattern("PSN"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("PSN", new IncludeOption()), Optional.OPTIONAL, Alignment.RIGHT)});
        // CONTACTLESS_USED appears twice with the same binding on TCC: once inline after
        // CARD_SCHEME under an ExcludeOption, and once as a separate part under an IncludeOption.
        compactLines[15] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("CARD_SCHEME"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("CONTACTLESS_USED", new ExcludeOption(ClientSupport.createBinding("F", "TCC")), Optional.OPTIONAL), Optional.OPTIONAL), new OptionSet[]{ClientSupport.newPatternStrict("CONTACTLESS_USED", new IncludeOption(ClientSupport.createBinding("F", "TCC")), Optional.OPTIONAL)});
        // PARTIAL_PAN has no OPTIONAL option here, while the default layout marks it optional.
        compactLines[16] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("PARTIAL_PAN"), new OptionSet[0]);
        compactLines[17] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPattern("TERM"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.pairOf(ClientSupport.newPatternStrict("TERM"), ClientSupport.pairOf(ClientSupport.charMatcher('-'), ClientSupport.newPatternStrict("STAN", new PadStartOption(new CharPadding('0', 6)), new IncludeOption())), Alignment.RIGHT)});
        compactLines[18] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("AI"), new OptionSet[0]);
        compactLines[19] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("AMN", Optional.OPTIONAL), new OptionSet[0]);
        compactLines[20] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("TCC"), new OptionSet[]{ClientSupport.tripleOf(ClientSupport.newPattern("MN"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("MN", new PadStartOption(new CharPadding('0', 10))), Alignment.RIGHT)});
        compactLines[21] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        compactLines[22] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        compactLines[23] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        // The AED part is a nested OptionList. This is why findFirstTag and collectFields recurse,
        // so that fields and tags inside such groups are still reached.
        compactLines[24] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ATC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("ATC", new IncludeOption(), new PadStartOption(new CharPadding('0', 5))), Optional.OPTIONAL), new OptionSet[]{new OptionList(ArrayUtil.toList(new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.newPattern("AED"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AED", new IncludeOption())}), new Option[] { Alignment.RIGHT })});
        compactLines[25] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("AID"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AID", Bold.BOLD, Alignment.RIGHT)});
        // A fixed text pattern followed by ATERM replaces the key and matcher label used in the
        // default layout.
        compactLines[26] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.pairOf(ClientSupport.buildPattern("SVPA: ", new Option[0]), ClientSupport.newPatternStrict("ATERM", Bold.BOLD, Alignment.RIGHT), Optional.OPTIONAL), new OptionSet[0]);
        compactLines[27] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ARC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("ARC", new IncludeOption())), new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.tripleOf(ClientSupport.newPattern("AC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AC"), Alignment.RIGHT)});
        compactLines[28] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("AUTH_CODE"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AUTH_CODE", Alignment.RIGHT)});
        compactLines[29] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("STAN"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("STAN", new PadStartOption(new CharPadding('0', 6))), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AUTH_RESULT", Alignment.RIGHT)});
        compactLines[30] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        compactLines[31] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        // Width 24 equals the floor, so the clamp leaves it unchanged.
        compactLayout = new ReceiptTemplate(compactLines, Integer.valueOf(24));
        // The wide layout adds block lines at its start and end and splits the card lines
        // differently.
        final SelectorList[] wideLines = new SelectorList[36];
        // The BLOCK_S name is not exactly BLOCK, so the constructor neither collects nor renames
        // it. The name stays as written.
        wideLines[0] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("BLOCK_S", Alignment.LARGE, Bold.BOLD), new OptionSet[0]);
        wideLines[1] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("STORE_NAME", Optional.OPTIONAL), new OptionSet[0]);
        wideLines[2] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("STORE_ADDRESS", Optional.OPTIONAL), new OptionSet[0]);
        wideLines[3] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("STORE_ZIP"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("STORE_CITY"), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[4] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPattern("STORE_PHONE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("STORE_PHONE"), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[5] = ClientSupport.requiredOf(ReceiptTemplate.storeSection, ClientSupport.tripleOf(ClientSupport.newPattern("STORE_BRN"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("STORE_BRN"), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[6] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        wideLines[7] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        wideLines[8] = ClientSupport.optionalOf(ReceiptTemplate.storeSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        wideLines[9] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("DATE"), new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("TIME", Alignment.RIGHT)});
        wideLines[10] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("TYPE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT", Alignment.RIGHT), new ExcludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[11] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPatternStrict("TYPE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT_SUBTOTAL", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[12] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPattern("AMOUNT_SURCHARGE"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT_SURCHARGE", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[13] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.tripleOf(ClientSupport.newPattern("AMOUNT"), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AMOUNT", Alignment.RIGHT), new IncludeOption(ClientSupport.createBinding("\\d", "AMOUNT_SURCHARGE")), Optional.OPTIONAL), new OptionSet[0]);
        // CARD_NAME carries an ExcludeOption bound to CARD_SCHEME, and CARD_SCHEME gets its own
        // required line right after it.
        wideLines[14] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("CARD_NAME", new ExcludeOption(ClientSupport.createBinding("this", "CARD_SCHEME")), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[15] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("CARD_SCHEME"), new OptionSet[0]);
        // PSN follows PARTIAL_PAN on the same line, after a dash, as an optional pair.
        wideLines[16] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("PARTIAL_PAN"), new OptionSet[]{ClientSupport.pairOf(ClientSupport.charMatcher('-'), ClientSupport.newPatternStrict("PSN", new IncludeOption()), Optional.OPTIONAL)});
        // Unlike the other two layouts, the dash and STAN pair inside the TERM group is itself
        // marked optional.
        wideLines[17] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPattern("TERM"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.pairOf(ClientSupport.newPatternStrict("TERM"), ClientSupport.pairOf(ClientSupport.charMatcher('-'), ClientSupport.newPatternStrict("STAN", new PadStartOption(new CharPadding('0', 6)), new IncludeOption()), Optional.OPTIONAL), Alignment.RIGHT)});
        wideLines[18] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("AI"), new OptionSet[0]);
        wideLines[19] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("AMN", Optional.OPTIONAL), new OptionSet[0]);
        wideLines[20] = ClientSupport.requiredOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("TCC"), new OptionSet[]{ClientSupport.tripleOf(ClientSupport.newPattern("MN"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("MN", new PadStartOption(new CharPadding('0', 10))), Alignment.RIGHT)});
        wideLines[21] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        wideLines[22] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        wideLines[23] = ClientSupport.optionalOf(ReceiptTemplate.amountSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        wideLines[24] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ATC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("ATC", new IncludeOption(), new PadStartOption(new CharPadding('0', 5))), Optional.OPTIONAL), new OptionSet[]{new OptionList(ArrayUtil.toList(new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.newPattern("AED"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AED", new IncludeOption())}), new Option[] { Alignment.RIGHT })});
        wideLines[25] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("AID"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AID", Bold.BOLD, Alignment.RIGHT)});
        wideLines[26] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ATERM"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("ATERM", Bold.BOLD, Alignment.RIGHT), Optional.OPTIONAL), new OptionSet[0]);
        wideLines[27] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.tripleOf(ClientSupport.newPattern("ARC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("ARC", new IncludeOption())), new OptionSet[]{ClientSupport.charMatcher(space), ClientSupport.tripleOf(ClientSupport.newPattern("AC"), ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AC"), Alignment.RIGHT)});
        wideLines[28] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("AUTH_CODE"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("AUTH_CODE", Alignment.RIGHT)});
        wideLines[29] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPattern("STAN"), new OptionSet[]{ClientSupport.charMatcher(':'), ClientSupport.newPatternStrict("STAN", new PadStartOption(new CharPadding('0', 6))), ClientSupport.charMatcher(space), ClientSupport.newPatternStrict("AUTH_RESULT", Alignment.RIGHT)});
        wideLines[30] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.charMatcher(space), new OptionSet[0]);
        wideLines[31] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        wideLines[32] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("CONTACTLESS_USED", Alignment.CENTRE, Bold.BOLD, Optional.OPTIONAL), new OptionSet[0]);
        wideLines[33] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("CVM_USED", Alignment.CENTRE, Bold.BOLD, Optional.OPTIONAL), new OptionSet[0]);
        // Named BLOCK_B directly, so it keeps its name. In the default layout the renaming step
        // produces the name from the EMV section.
        wideLines[34] = ClientSupport.requiredOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("BLOCK_B", Alignment.CENTRE, Bold.BOLD, Optional.OPTIONAL), new OptionSet[0]);
        wideLines[35] = ClientSupport.optionalOf(ReceiptTemplate.emvSection, ClientSupport.newPatternStrict("SEPARATOR", new DefaultOption("-"), Fill.FILL), new OptionSet[0]);
        // The last layout is assigned at the end of the static block, after every line array is
        // complete. Code that reads these fields during class initialization would still see null.
        wideLayout = new ReceiptTemplate(wideLines, Integer.valueOf(28));
    }
}
