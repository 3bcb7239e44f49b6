/*
 * A catalog error that passes only a message on to its parent exception type.
 */
package com.torberel.core.metadata;

import com.torberel.core.TorbeRelException;

public class CatalogException extends TorbeRelException
{
  public CatalogException(String message)
  {
    super(message);
  }
}
