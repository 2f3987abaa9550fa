/*
 * An algorithm result whose payload type is fixed to a list of TieExtractData; it adds no members
 * of its own.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

import kd.ai.cvp.entity.AlgoResult;

public class TieExtractResult  extends AlgoResult<List<TieExtractData>>{

}
