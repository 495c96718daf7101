/*
 * Shows the user's subscription as a header text, a row of tappable action items and a body text,
 * all fetched from the server. onShow requests the data once, and onResult stores it, builds one
 * PopupMenuItem per ListAction and lays the page out. Each item sends command 200+i, which
 * handleCommand turns into an optional confirmation popup. The popup answers with 300+i, which
 * performs the action according to its kind. The fields actions, actionWidgets, code and
 * pendingRequest are shared across these callbacks.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.ListAction;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.Focusable;
import se.pridatra.lp.widget.PopupMenuItem;

public class SubscriptionPage extends BaseScreen implements Focusable {
    private String bodyText	   = null;
    private String headerText	 = null;
    private TextBlock headerView  = null;
    private TextBlock bodyView	= null;
    private int headerY		   = 0;
    private int bodyY			 = 0;
    private Vector actions		= null;
    private String selectedActionId = null;
    private String code			= null;
    private PopupMenuItem[] actionWidgets=null;
    
    /**
     * Non-null while a subscription-info request is outstanding, so onShow does not send a second
     * one; onEvent and onResult clear it for id 16.
     */
    private ServerRequest pendingRequest=null;
    
    public SubscriptionPage(MainCanvas parent) {
	super(parent,10,15);
	setTitle("Mein Abo","mySubscription");	
    }
    
    
    /**
     * Opens the subscription page.
     * @param selectedAction If not null, this action will be selected automatically.
     */
    public static void open(String selectedAction) {
	// Screen id 15 must hold this page or the cast fails; clearing bodyText makes the next onShow
	// fetch fresh data.
	SubscriptionPage page=(SubscriptionPage)Lightpilot.getScreen(15);	
	page.selectedActionId=selectedAction;
	page.bodyText=null;
	page.headerText=null;
	page.actionWidgets=null;
	page.clearWidgets();
	Lightpilot.showScreen(15,true);
    }
    
    /**
     * Loads data from the server.
     */
    public void onShow() {
	scrollOffset=0;
	if (bodyText==null) {
	    if (pendingRequest==null) {
		pendingRequest=ServerRequest.requestSubscriptionInfo(this);
	    }
	}
	layout();
    }

    /**
     * Lays out the header text, the action items and the body text.
     */
    public boolean layout() {
	int width=contentWidth();
	int y=topMargin+10;
	int innerHeight=0;
	// Leaves room for the 5-pixel text indent used in paint, the scroll bar and a 2-pixel gap.
	int innerWidth=width-5-WidgetScreen.scrollBarWidth-2;
	int actionCount=0;
		
	headerY=y;
	if (headerText!=null) {
	    headerView=new TextBlock(WidgetScreen.scrollUnit,innerWidth);
	    headerView.addText(headerText);
	    innerHeight=headerView.getHeight();
	    y+=innerHeight+5;
	} else {
	    headerView=null;
	}
	

	if (actionWidgets!=null) {
	    actionCount=actionWidgets.length;	    
	    int actionHeight=PopupMenuItem.getItemHeight();
	    
	    for (int i=0;i<actionCount;i++) {
		actionWidgets[i].setBounds(0,y,width-WidgetScreen.scrollBarWidth-2,actionHeight);
		// Items stack with a 1-pixel gap below the header, so the body starts below the last item.
		y+=actionHeight+1;
	    }
	}
	
	bodyView=new TextBlock(WidgetScreen.scrollUnit,innerWidth);
	// The separator only appears when a header or at least one item sits above the body.
	if (actionCount>0||headerView!=null) {
	    bodyView.addSpace(3);
	    bodyView.addSeparator();
	    bodyView.addSpace(3);
	}
	
	if (bodyText!=null) {
	    bodyView.addText(bodyText);
	} else {
	    bodyView.addStyledText("Daten laden...",WidgetScreen.scrollUnit);
	}
	bodyY=y;
	
	y+=bodyView.getHeight();
	// The bottom of the body is the total scrollable height fed to the scroll bar.
	contentHeight=y;
	updateScrollbar();
	
	scrollOffset=0;
	return true;
    }
    
    /**
     * Called with the text entered in the code input dialog.
     */
    public void onTextEntered(short tag, String text) {
	code=GraphicsUtil.stripSpaces(text);
	// A 20-character entry is regrouped for display, e.g. twenty characters become "aaaaa bbbbb
	// ccccc ddddd" (23 characters).
	if (code.length()==20) {
	    // Group the 20 characters in blocks of five
	    StringBuffer sb=new StringBuffer(25);
	    sb.append(code.substring(0,5));
	    sb.append(' ');
	    sb.append(code.substring(5,10));
	    sb.append(' ');
	    sb.append(code.substring(10,15));
	    sb.append(' ');
	    sb.append(code.substring(15,20));
	    code=sb.toString();
	}
	
	// Counting without spaces keeps the grouping from affecting the choice: 20 goes to the
	// registration screen, 1 to 19 goes to the server, and empty reports status 69 through
	// onEvent.
	int codeLength=GraphicsUtil.stripSpaces(code).length();
	
	if (codeLength==20) {
	    RegistrationScreen.showCodeResult(code,null);
	} else if (codeLength>0) {
	    Lightpilot.showProgress("Daten laden",ServerRequest.send(code,this));
	} else {
	    onEvent(19,69,null);
	}
    }

    /**
     * Implements {@link BaseScreen#handleCommand(short)}
     */
    public void handleCommand(short action) {
	switch (action) {
	    case 5:
		break;
	    case 69:
		super.handleCommand(action);
		break;
	    case 0:
		Lightpilot.closeScreen();
		break;		
	    case 61:
		Lightpilot.showTextInput(this,(short)61,title,ChoiceField.STYLE_COMPACT,24,"Best\u00e4tigen",null,code);
		break;
	    default:
		// Commands encode action indices: 200+i asks about action i, and 300+i performs it. For
		// example, 302 gives actionIndex 102, which is out of range for short lists, and value 2,
		// which runs the third action.
		int actionIndex=action-200;
		int value=action-300;
		
		if (actions!=null&&actions.size()>actionIndex&&actionIndex>=0) {
		    ListAction li=(ListAction)actions.elementAt(actionIndex);
		    
		    // The popup replies with 300+index; without text the action runs at once through a
		    // recursive call.
		    short value2=(short)(300+actionIndex);
		    switch (li.kind) {
			case 0:
			    Lightpilot.showMessage(li.title,li.text,null);
			    return;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			    String o,c;
			    
			    o=(li.okLabel==null?"Ok":li.okLabel);
			    c=(li.cancelLabel==null?"Abbrechen":li.cancelLabel);			    

			    if (li.kind==1) {
				o="Code eingeben";
			    }
			    
			    if (li.text!=null) {
				PopupQuestion question=new PopupQuestion(li.title,li.text,o,c,this,value2,(short)-1,(short)-1,null);
				// Only code-entry prompts close on the back key.
				question.dismissOnBack=(li.kind==1);
				Lightpilot.showPopup(question);
			    } else {
				handleCommand(value2);
			    }
			    return;
			default:			    
			    return;
		    }
		}
		
		// Kinds: 1 prompts for a code, 2 opens the payload URL, 3 sends the payload as SMS, and 4
		// sends the payload to the server with a progress display.
		if (actions!=null&&actions.size()>value&&value>=0) {
		    ListAction li=(ListAction)actions.elementAt(value);
		    switch (li.kind) {
			case 1:
			    Lightpilot.showTextInput(this,(short)61,"Code eingeben",ChoiceField.STYLE_COMPACT,24,"Best\u00e4tigen",null,code);
			    break;
			case 2:
			    GraphicsUtil.openUrl(li.payload);
			    Lightpilot.refreshStatus();
			    Lightpilot.closeScreen();
			    break;
			case 3:
			    if (GraphicsUtil.sendSms(li.recipients,li.payload,0)) {
				Lightpilot.closeScreen();
				if (li.successMessage!=null) {
				    Lightpilot.showMessage(li.title,li.successMessage,null);
				} else {
				    Lightpilot.refreshStatus();
				}
			    } else {
				Lightpilot.showMessage("Information","Failed to send SMS",Lightpilot.errorIcon);
			    }
			    break;
			case 4:
			    Lightpilot.showProgress("Daten laden",ServerRequest.send(li.payload,this));
			    break;
			default:
			    break;
		    }
		}
		break;
	}
    }

    /**
     * Implements {@link BaseScreen#paint(Graphics)}
     */
    public void paint(Graphics g) {
	// Text blocks are drawn at x=5 and shifted up by the scroll offset; the superclass then paints
	// the widgets.
	g.setColor(Colors.palette[3]);
	if (headerView!=null) {
	    headerView.paint(g,5,headerY-scrollOffset);
	}
	if (bodyView!=null) {
	    bodyView.paint(g,5,bodyY-scrollOffset);
	}
	super.paint(g);
    }
    
    

    /**
     * Called when result code is received for a request.
     * @param id result code id
     * @param status result code
     * @param data optional data
     */
    public void onEvent(int id,int status,Object data) {
	if (id==16) {
	    pendingRequest=null;
	    
	    // Status 1003 closes this page if it is on screen. Any other failure shows a fallback page
	    // offering only code entry. The error is reported in both cases.
	    if (status!=1003) {
		final String msg;
		if (Settings.mode==1) {
		    msg="Geben Sie Verl\u00e4ngerungscode oder Lizenzschl\u00fcssel ein um Ihre Subskription zu verl\u00e4ngern oder zu erweitern.";
		} else {
		    msg="Geben Sie Verl\u00e4ngerungscode oder Lizenzschl\u00fcssel ein um Ihre Subskription zu verl\u00e4ngern oder zu erweitern.";
		}

		Vector items=new Vector();
		items.addElement(new ListAction(1,"Code eingeben",null,null,null,null,null,null,null));

		// The array is read as body, header, actions, so the message becomes the header while the
		// body stays at the loading text.
		onResult(id,new Object[]{null,msg,items});
	    } else {
		if (Lightpilot.getCurrentScreenId()==15) {
		    Lightpilot.closeScreen();
		}
	    }
	}
	Lightpilot.showError(status,data);
    }
    


    /**
     * Called when the data of a request has been received.
     */
    public void onResult(int id, Object data) {
	int i;
	switch (id) {
	    case 16:
		pendingRequest=null;
		Object[] values=(Object[])data;
		i=0;
		
		bodyText=(String)values[i++];
		headerText=(String)values[i++];
		actions=(Vector)values[i++];
		
		int count=actions.size();
		clearWidgets();

		actionWidgets=new PopupMenuItem[count];
		short selectedAction=-1;
		for (i=0;i<count;i++) {
		    ListAction ma=(ListAction)actions.elementAt(i);
		    short aVal=(short)(200+i);
		    // If several actions share the preselected id, the last one wins.
		    if (selectedActionId!=null&&selectedActionId.equals(ma.id)) {
			selectedAction=aVal;
		    }
		    actionWidgets[i]=new PopupMenuItem(this,"action",ma.id,null,(short)(200+i),1);
		    addWidget(actionWidgets[i]);
		}
		layout();
		updateFocus(false);
		if (selectedAction!=-1) {
		    // Runs after layout and focus so any confirmation popup opens over a finished page.
		    handleCommand(selectedAction);
		}
		break;
	    // Id 19 is the reply to a sent code: it refreshes the map screen (id 3), closes this page
	    // and shows the server's text.
	    case 19:
		MapScreen main=(MapScreen)Lightpilot.getScreen(3);
		main.refreshData();
		Lightpilot.closeScreen();
		Lightpilot.showMessage("Verlängern",(String)data,null);
		break;
	}
    }
}
