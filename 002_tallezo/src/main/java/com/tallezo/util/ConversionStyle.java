package com.tallezo.util;

import java.io.InputStream;

/**
 * A document conversion scheme that FormatConverter registers under its
 * scheme ID and selects by the translator string.
 */
public interface ConversionStyle {

	/**
	 * @return the ID under which FormatConverter registers this scheme, for example "xmlstring:".
	 */
	public String getConversionSchemeID();

	/**
	 * Creates a new conversion of this scheme with the given argument, the
	 * part of the translator string that follows the scheme ID.
	 *
	 * @param argument the argument of the conversion.
	 * @return the new conversion.
	 */
	public ConversionStyle createWithArgument(String argument);

	/**
	 * Converts the source into the target format.
	 *
	 * @param source the document to convert.
	 * @param targetFormat the desired output format.
	 * @return the converted document.
	 * @throws ConversionException if the conversion fails.
	 * @throws IllegalArgumentException if the source or format is not handled.
	 */
	public Object convert(Object source, String targetFormat)
			throws ConversionException, IllegalArgumentException;

	/**
	 * Converts a document read from the stream into the target format.
	 *
	 * @param source the stream to read the document from.
	 * @param targetFormat the desired output format.
	 * @return the converted document.
	 * @throws ConversionException if the conversion fails.
	 * @throws IllegalArgumentException if the source or format is not handled.
	 */
	public Object convert(InputStream source, String targetFormat)
			throws ConversionException, IllegalArgumentException;
}
