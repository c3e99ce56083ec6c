package com.elnetec.uniface.urd;

/**
 * URD_* values are URDException types. SYSTEM_ERROR and MW_PARSE_ERROR are ASV types that change
 * how URDMWException reports itself.
 */
public interface URDError
{
  // URD Errors
  int URD_NO_NEW_APP         = 103;
  int URD_NO_MW_MODULE       = 200;
  int URD_NO_MODULE_PARM     = 206;
  int URD_AUTH_REQUIRED      = 212;
  int URD_ACCESS_DENIED      = 213;
  // Middleware Errors
  int URD_MW_ERROR           = 300;
  // SYSTEM errors
  int SYSTEM_ERROR           = 10000;
  // MW_PARSE_ERROR is thrown if the Middleware driver cannot be activated.
  int MW_PARSE_ERROR         = 10001;

  int WRD_SESSIONCOOKIE_REQUIRED = 10100;
}
