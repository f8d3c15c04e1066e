/*
 * A plain AlertDialog whose body is inflated from the modify_security_code layout and whose title
 * is the given string. The constructor is protected, so only same-package code or a subclass can
 * create one, and any buttons or field handling must be added by that caller.
 */
package tw.com.synerix.eyeskyview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

//--------------------------------------------------------------------------------------------------------------------------------------
public class ModifySecurityCodeDialog  extends AlertDialog
{
//--------------------------------------------------------------------------------------------------------------------------------------
  protected ModifySecurityCodeDialog(Context context, String title)
  {
      super(context);

      LayoutInflater localLayoutInflater = (LayoutInflater) this.getContext() .getSystemService(Context.LAYOUT_INFLATER_SERVICE) ; //第一步定义

      // Inflated without a parent, so the dialog itself hosts the view once setView attaches it.
      View localView_S = localLayoutInflater.inflate(R.layout.modify_security_code, null); //第二步获取视图

      this.setView(localView_S);

      this.setTitle(title);

  }
//--------------------------------------------------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------------------------------------------
