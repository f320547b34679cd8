package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorDictionary;
import com.tallezo.util.WmiMathEntityNameMapper;

/**
 * The command used to insert entities that map to math operators directly
 * into the document.
 */
public class WmiInsertEntityCommand extends WmiSimpleMathInsertCommand
{

    /**
     * Shared default instance of this command.
     */
    public static final WmiInsertEntityCommand DEFAULT_ENTITY_INSERTER = new WmiInsertEntityCommand( "Insert.Entity" );

    /**
     * Creates a new class capable of creating models from entities embedded in
     * a 2D Math expression.
     *
     * @param name  The name of the command
     */
    public WmiInsertEntityCommand( String name )
    {
        super( name );
    }

    protected String getInsertedText()
    {
        return "";
    }

    /**
	 * Creates a model (identifier or operator) based on the selected token.
	 * 
	 * @param insertString
	 *            The token being converted to a model.
	 * @param targetModel
	 *            The model, typically a text model, containing the selected text.
	 * @param context
	 *            The math context providing information about the mode the new model is expected to exist in.
	 * @return A new model for the selected token.
	 */
    public WmiMathModel createInsertedModel( String insertString, WmiModel targetModel, WmiMathContext context ) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        // The replacement tag defaults to identifier. Operator names become
        // operators, and an entity reference whose character is an operator
        // is replaced by that unicode character and inserted as an operator.
        WmiMathDocumentModel doc = targetModel.getDocument();
        WmiModelTag finalTag = WmiModelTag.MATH_IDENTIFIER;
        if ( WmiMathOperatorDictionary.isNameForOperator( insertString ) ) {
            finalTag = WmiModelTag.MATH_OPERATOR;
        } else if ( insertString != null && insertString.length() > 1 && insertString.charAt( 0 ) == '&' && insertString.charAt( insertString.length() - 1 ) == ';' ) {
            char c = '\u0000';
            // this could still be a token where we want to insert an operator
            if ( insertString.charAt( 1 ) == '#' ) {
                try {
                    // decimal numeric character reference
                    String value = insertString.substring( 2, insertString.length() - 1 );
                    c = (char) Integer.parseInt( value );
                }
                catch ( NumberFormatException e ) {
                    // leave as an identifier
                }
            } else {
                c = WmiMathEntityNameMapper.getUnicodeCharacter( insertString.substring( 1, insertString.length() - 1 ) );
            }
            if ( ( c != '\u0000' && MathTokenizer.isOperator( c ) ) ) {
                finalTag = WmiModelTag.MATH_OPERATOR;
                insertString = Character.toString( c );
            }
        }
        return WmiMathFactory.createMathToken( doc, finalTag, insertString, context );
    }
}
