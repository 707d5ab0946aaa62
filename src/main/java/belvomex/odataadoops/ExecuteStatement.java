/*
 * Declares ExecuteStatement as an operation that takes all its behavior from StatementOperation,
 * adding no members.
 */
package belvomex.odataadoops;

import ValdaLia.StatementOperation;

public class ExecuteStatement extends StatementOperation {
}
