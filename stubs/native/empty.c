/* Stand-in for a native library that is only loaded by name (the .NET library LHMPure.Lib.Android): it exports nothing. */
