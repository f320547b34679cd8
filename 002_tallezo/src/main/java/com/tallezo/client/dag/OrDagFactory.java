package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * <p>
 * Representation of a boolean OR operation. In the textual representation of the operation, the operands are
 * separated with the keyword <tt>or</tt>. For example, the statement
 * 
 * <blockquote> A and B or C and not D </blockquote>
 * 
 * is logically equivalent to
 * 
 * <blockquote> (A and B) or (C and not D) </blockquote>
 * </p>
 * 
 * <p>
 * A DAG representation of this statement looks like (parentheses were added to the DAG text as a visual guide):
 * 
 * <blockquote> 
 * <pre>
 * OR
 * (
 *     AND
 *     (
 *         &lt;symbol&gt; A,
 *         &lt;symbol&gt; B
 *     ),
 *     AND
 *     (
 *         &lt;symbol&gt; C,
 *         NOT
 *         (
 *             &lt;symbol&gt; D
 *         )
 *     )
 * )
 * </pre>
 * </blockquote>
 * </p>
 */
public class OrDagFactory extends AbstractBinopDagFactory {

    public int getType() {
        return MapleNumbers.OR_CASE;
    }

    public String getStringOperator(WmiLPrintOptions options) {
        // The spaces belong to the operator, so line printing gives "a or b" with no extra
        // padding.
        return " or ";
    }

    public boolean isVariableLength() {
        return false;
    }

    /**
     * 16 is larger than NOT's 14, so an OR under a NOT is printed as "not (a or b)".
     */
    public int getPrecedence() {
        return MapleNumbers.OR_PRECEDENCE;
    }

    public NotationLayoutBox createNotationBox(LayoutFormatter formatter) {
        return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_OR);
    }

}
