/*
 * Collects static string helpers: a table pairing HTML named entities with their characters, a
 * table of digit characters for bases up to 36, and a test for null or empty strings. The members
 * do not depend on each other, and callers read the two tables directly. Both tables are arrays,
 * so writing to an element changes it for every user in the JVM; final only fixes the references.
 * The entity table has 99 rows, each holding two strings with the entity in column 0 and the
 * character in column 1. The three markup rows come first, so a code point c from 160 to 255 sits
 * at row c - 157. For example, 160 is at row 3 and 233 is at row 76.
 */
package com.alvavia.util;

import org.apache.log4j.Logger;

/**
 * Has only static members, but it keeps the default public constructor, so instances can be
 * created even though they hold nothing.
 */
public class StringUtils {
     private static final Logger LOGGER = Logger.getLogger( StringUtils.class );

     /**
      * Each row is {named entity, character}. Besides &amp;, &lt; and &gt;, the rows cover code
      * points 160 to 255 in order. In that range Unicode matches ISO-8859-1, so each cast char is
      * the Latin-1 character itself. There are no &quot; or &apos; rows and no numeric forms such
      * as &#160;.
      */
     public static final String[][] HTML_ENTITIES = {
             {"&amp;", "&"}
             ,
             {"&lt;", "<"}
             ,
             {"&gt;", ">"}
             ,
             {"&nbsp;", String.valueOf( ( char ) 160 )}
             ,
             {"&iexcl;", String.valueOf( ( char ) 161 )}
             ,
             {"&cent;", String.valueOf( ( char ) 162 )}
             ,
             {"&pound;", String.valueOf( ( char ) 163 )}
             ,
             {"&curren;", String.valueOf( ( char ) 164 )}
             ,
             {"&yen;", String.valueOf( ( char ) 165 )}
             ,
             {"&brvbar;", String.valueOf( ( char ) 166 )}
             ,
             {"&sect;", String.valueOf( ( char ) 167 )}
             ,
             {"&uml;", String.valueOf( ( char ) 168 )}
             ,
             {"&copy;", String.valueOf( ( char ) 169 )}
             ,
             {"&ordf;", String.valueOf( ( char ) 170 )}
             ,
             {"&laquo;", String.valueOf( ( char ) 171 )}
             ,
             {"&not;", String.valueOf( ( char ) 172 )}
             ,
             {"&shy;", String.valueOf( ( char ) 173 )}
             ,
             {"&reg;", String.valueOf( ( char ) 174 )}
             ,
             {"&macr;", String.valueOf( ( char ) 175 )}
             ,
             {"&deg;", String.valueOf( ( char ) 176 )}
             ,
             {"&plusmn;", String.valueOf( ( char ) 177 )}
             ,
             {"&sup2;", String.valueOf( ( char ) 178 )}
             ,
             {"&sup3;", String.valueOf( ( char ) 179 )}
             ,
             {"&acute;", String.valueOf( ( char ) 180 )}
             ,
             {"&micro;", String.valueOf( ( char ) 181 )}
             ,
             {"&para;", String.valueOf( ( char ) 182 )}
             ,
             {"&middot;", String.valueOf( ( char ) 183 )}
             ,
             {"&cedil;", String.valueOf( ( char ) 184 )}
             ,
             {"&sup1;", String.valueOf( ( char ) 185 )}
             ,
             {"&ordm;", String.valueOf( ( char ) 186 )}
             ,
             {"&raquo;", String.valueOf( ( char ) 187 )}
             ,
             {"&frac14;", String.valueOf( ( char ) 188 )}
             ,
             {"&frac12;", String.valueOf( ( char ) 189 )}
             ,
             {"&frac34;", String.valueOf( ( char ) 190 )}
             ,
             {"&iquest;", String.valueOf( ( char ) 191 )}
             ,
             {"&Agrave;", String.valueOf( ( char ) 192 )}
             ,
             {"&Aacute;", String.valueOf( ( char ) 193 )}
             ,
             {"&Acirc;", String.valueOf( ( char ) 194 )}
             ,
             {"&Atilde;", String.valueOf( ( char ) 195 )}
             ,
             {"&Auml;", String.valueOf( ( char ) 196 )}
             ,
             {"&Aring;", String.valueOf( ( char ) 197 )}
             ,
             {"&AElig;", String.valueOf( ( char ) 198 )}
             ,
             {"&Ccedil;", String.valueOf( ( char ) 199 )}
             ,
             {"&Egrave;", String.valueOf( ( char ) 200 )}
             ,
             {"&Eacute;", String.valueOf( ( char ) 201 )}
             ,
             {"&Ecirc;", String.valueOf( ( char ) 202 )}
             ,
             {"&Euml;", String.valueOf( ( char ) 203 )}
             ,
             {"&Igrave;", String.valueOf( ( char ) 204 )}
             ,
             {"&Iacute;", String.valueOf( ( char ) 205 )}
             ,
             {"&Icirc;", String.valueOf( ( char ) 206 )}
             ,
             {"&Iuml;", String.valueOf( ( char ) 207 )}
             ,
             {"&ETH;", String.valueOf( ( char ) 208 )}
             ,
             {"&Ntilde;", String.valueOf( ( char ) 209 )}
             ,
             {"&Ograve;", String.valueOf( ( char ) 210 )}
             ,
             {"&Oacute;", String.valueOf( ( char ) 211 )}
             ,
             {"&Ocirc;", String.valueOf( ( char ) 212 )}
             ,
             {"&Otilde;", String.valueOf( ( char ) 213 )}
             ,
             {"&Ouml;", String.valueOf( ( char ) 214 )}
             ,
             {"&times;", String.valueOf( ( char ) 215 )}
             ,
             {"&Oslash;", String.valueOf( ( char ) 216 )}
             ,
             {"&Ugrave;", String.valueOf( ( char ) 217 )}
             ,
             {"&Uacute;", String.valueOf( ( char ) 218 )}
             ,
             {"&Ucirc;", String.valueOf( ( char ) 219 )}
             ,
             {"&Uuml;", String.valueOf( ( char ) 220 )}
             ,
             {"&Yacute;", String.valueOf( ( char ) 221 )}
             ,
             {"&THORN;", String.valueOf( ( char ) 222 )}
             ,
             {"&szlig;", String.valueOf( ( char ) 223 )}
             ,
             {"&agrave;", String.valueOf( ( char ) 224 )}
             ,
             {"&aacute;", String.valueOf( ( char ) 225 )}
             ,
             {"&acirc;", String.valueOf( ( char ) 226 )}
             ,
             {"&atilde;", String.valueOf( ( char ) 227 )}
             ,
             {"&auml;", String.valueOf( ( char ) 228 )}
             ,
             {"&aring;", String.valueOf( ( char ) 229 )}
             ,
             {"&aelig;", String.valueOf( ( char ) 230 )}
             ,
             {"&ccedil;", String.valueOf( ( char ) 231 )}
             ,
             {"&egrave;", String.valueOf( ( char ) 232 )}
             ,
             {"&eacute;", String.valueOf( ( char ) 233 )}
             ,
             {"&ecirc;", String.valueOf( ( char ) 234 )}
             ,
             {"&euml;", String.valueOf( ( char ) 235 )}
             ,
             {"&igrave;", String.valueOf( ( char ) 236 )}
             ,
             {"&iacute;", String.valueOf( ( char ) 237 )}
             ,
             {"&icirc;", String.valueOf( ( char ) 238 )}
             ,
             {"&iuml;", String.valueOf( ( char ) 239 )}
             ,
             {"&eth;", String.valueOf( ( char ) 240 )}
             ,
             {"&ntilde;", String.valueOf( ( char ) 241 )}
             ,
             {"&ograve;", String.valueOf( ( char ) 242 )}
             ,
             {"&oacute;", String.valueOf( ( char ) 243 )}
             ,
             {"&ocirc;", String.valueOf( ( char ) 244 )}
             ,
             {"&otilde;", String.valueOf( ( char ) 245 )}
             ,
             {"&ouml;", String.valueOf( ( char ) 246 )}
             ,
             {"&divide;", String.valueOf( ( char ) 247 )}
             ,
             {"&oslash;", String.valueOf( ( char ) 248 )}
             ,
             {"&ugrave;", String.valueOf( ( char ) 249 )}
             ,
             {"&uacute;", String.valueOf( ( char ) 250 )}
             ,
             {"&ucirc;", String.valueOf( ( char ) 251 )}
             ,
             {"&uuml;", String.valueOf( ( char ) 252 )}
             ,
             {"&yacute;", String.valueOf( ( char ) 253 )}
             ,
             {"&thorn;", String.valueOf( ( char ) 254 )}
             ,
             {"&yuml;", String.valueOf( ( char ) 255 )}};

     /**
      * Each index equals its digit value. Entries 0 to 9 are '0' to '9' and entries 10 to 35 are
      * lowercase 'a' to 'z', 36 in all, so digits[15] is 'f' and digits[35] is 'z'. There are no
      * uppercase letters. An index that is negative or 36 or more throws
      * ArrayIndexOutOfBoundsException. The array is package-private, so only code in
      * com.alvavia.util can read it.
      */
     static final char[] digits = {
             '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
             'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
             'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
             'u', 'v', 'w', 'x', 'y', 'z'};


     /**
      * Returns true for null and for "", and false for any other string. That includes
      * whitespace-only input such as " ", because only the length is checked and nothing is
      * trimmed.
      */
     public static boolean isEmpty( String str ) {
          // The null test comes first and || short-circuits, so a null argument returns true
          // without ever calling length() on it.
          return str == null || str.length() == 0;
     }

}
