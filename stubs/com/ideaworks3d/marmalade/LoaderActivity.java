// Stand-in for the Marmalade engine's LoaderActivity: a plain Activity, the engine is not rebuilt.
package com.ideaworks3d.marmalade;

public class LoaderActivity extends android.app.Activity
{
}
