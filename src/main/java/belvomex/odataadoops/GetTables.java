/*
 * Exposes the inherited GetTablesOperation under this package unchanged.
 */
package belvomex.odataadoops;

import ValdaLia.GetTablesOperation;

public class GetTables extends GetTablesOperation {}
