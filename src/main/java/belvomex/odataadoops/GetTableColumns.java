/*
 * Exposes the inherited GetTableColumnsOperation under this package unchanged.
 */
package belvomex.odataadoops;

import ValdaLia.GetTableColumnsOperation;

public class GetTableColumns extends GetTableColumnsOperation {}
