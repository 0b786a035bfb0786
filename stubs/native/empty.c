/* Stand-in for native libraries that are only loaded by name (the .NET library LHMPure.Lib.Android, and
   liblansatec_sdk, whose engine calls the Java stand-ins in stubs/java/lansatec answer): it exports nothing. */
