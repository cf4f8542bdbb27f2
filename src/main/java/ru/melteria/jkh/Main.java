/*
 * Declares an activity that takes all its behavior from LoaderActivity.
 */
package ru.melteria.jkh;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
