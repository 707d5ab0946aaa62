/*
 * Exposes the inherited GetDataOperation under this package unchanged.
 */
package belvomex.odataadoops;

import ValdaLia.GetDataOperation;

public class GetData extends GetDataOperation {}
