/*
 * Stand-in for libtcc.so, the C compiler library that the game's native core uses to recompile
 * cartridge code. NativeBridge loads it before the core; the stand-in core (gba_android.c)
 * recompiles nothing, so this library only has to exist and load.
 */
const char tcc_stand_in[] = "stand-in libtcc";
