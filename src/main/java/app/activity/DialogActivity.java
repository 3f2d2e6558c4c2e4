/*
 * Routes dialog show and dismiss calls through a DialogManager created in onCreate, and dismisses
 * every tracked dialog whenever the activity pauses.
 */
package app.activity;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.DialogHost;
import app.dialog.DialogManager;

public class DialogActivity extends AppCompatActivity implements DialogHost
{
	/**
	 * Null until onCreate runs, so the DialogHost methods must not be called before then.
	 */
	private DialogHost dialogHost;

	private void initDialogHost(Bundle savedInstanceState)
	{
		// Dialog管理クラス作成
		dialogHost = new DialogManager();
	}

	private void dismissDialogsOnPause()
	{
		// onPauseで、開いているDialogをすべて閉じる。
		dismissAll();
	}

	@Override
	public void showDialog(Dialog dialog)
	{
		dialogHost.showDialog(dialog);
	}

	@Override
	public void dismissDialog(Dialog dialog)
	{
		dialogHost.dismissDialog(dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initDialogHost(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs after super.onPause so that a paused screen keeps no dialogs open.
		dismissDialogsOnPause();
	}

	@Override
	public void dismissAll()
	{
		dialogHost.dismissAll();
	}
}
