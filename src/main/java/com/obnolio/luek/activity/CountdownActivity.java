/*
 * Runs a timed sorting game: answers from info.json plus picture tiles cut from the task image
 * fall one at a time down the play area, and the player presses the left button for elements whose
 * getCorrect is true and the right button for the others. Gaining window focus builds a fresh
 * round, loadAnswers then drawElements, and the start button launches the one-second countdown
 * runnable and the first fall. Each fall's end, whether the element reached the bottom or a click
 * cut it short, scores the element, starts its effect animation and drops the next one from the
 * shared iterator. This goes on until the list or the time runs out. finishGame then clears the
 * board and chains fades, sliding panels, typed score lines and a rated bar.
 */
package com.obnolio.luek.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.CountdownElement;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.view.AMButton;
import com.obnolio.luek.view.AMButtonOnClickListener;
import com.obnolio.luek.view.MoveableImageView;

import java.util.LinkedList;
import java.util.ListIterator;

import luek.yins.updater.support.Config;

/**
 * Each AMButton is constructed with this activity as an argument, and OnClick tells the three
 * buttons apart by identity.
 */
public class CountdownActivity extends SoundPoolActivity implements AMButtonOnClickListener {

    /**
     * Parsed info.json of the task; onCreate only lets the activity continue when it is non-empty
     * and its controller type is 5.
     */
    protected Info jsonInfo = null;

    /**
     * Task folder taken from the "path" extra; it builds the hashed storage paths of info.json and
     * aufgabe.png and is handed back to the menu intent on exit.
     */
    private String relPath;

    /**
     * Cursor over answersSelectionList shared by fallingDown, both effect methods and finishGame;
     * OnClick creates it, each fall advances it by one, and finishGame removes the views of the
     * elements it has not yet returned.
     */
    private ListIterator<CountdownElement> globalerIterator;

    private TextView counter;
    private TextView question;
    private ImageView questionCounter;

    private ImageView background;
    private ImageView secondBackground;
    private ImageView thirdBackground;

    private AMButton leftButton;
    private AMButton rightButton;
    private AMButton startButton;

    /**
     * Play area size in pixels, read from the layout only once the window has focus, after the
     * layout has been measured; nearly every position and size below is derived from them.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Ten points per correctly sorted element, reset to 0 on each rebuild.
     */
    private int points;
    /**
     * Holds the value written by the last countdown tick; when the list ends before the timer,
     * that is the seconds still left, which animateScore shows as the time bonus and adds to the
     * score.
     */
    private int time;


    private TextView scoreTextviewA;
    private TextView scoreTextviewB;
    private TextView scoreTextviewC;


    /**
     * Number of characters each ticker has typed so far; reset whenever window focus changes so a
     * new score screen types its lines from the start.
     */
    private int scoreTextviewACount = 0;
    private int scoreTextviewBCount = 0;
    private int scoreTextviewCCount = 0;

    /**
     * Full score lines that the tickers reveal one character at a time; filled in animateScore
     * before textTickerA is posted.
     */
    private String scoreTextviewAText = "";
    private String scoreTextviewBText = "";
    private String scoreTextviewCText = "";

    /**
     * Created with the activity on the main thread, so the countdown and ticker runnables posted
     * to it run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Set by OnClick when the pressed button matches the falling element and read by the fall
     * animator's end callback; fallingDown clears it for each new element.
     */
    private Boolean currentAnswerCorrect = false;
    /**
     * Guards the effect methods and the countdown so nothing continues after the round ends by
     * list, by time or by focus loss; cleared again when start is pressed.
     */
    private Boolean gameFinished = false;

    /**
     * The animator of the element now falling; OnClick cancels it to end the fall early.
     */
    private ObjectAnimator currentAnimation;
    /**
     * Effect and bar animators collected so onBackPressed and focus loss can cancel them;
     * recreated on each focus gain.
     */
    private LinkedList<ObjectAnimator> animations;

    /**
     * Element now falling, which OnClick judges and the fall callback scores.
     */
    private CountdownElement aktuellesCountdownElement;

    /**
     * Pool of candidates: a copy of the text answers plus every tile from both image rows.
     */
    private LinkedList<CountdownElement> answersList;
    /**
     * The elements drawn for this round, in fall order; an element's index here selects its marker
     * in pointsList.
     */
    private LinkedList<CountdownElement> answersSelectionList;
    /**
     * One marker per selected element, in the same order as answersSelectionList.
     */
    private LinkedList<ImageView> pointsList;


    //Sound-Pfade

    private String soundFalscheAntwort;
    private String soundKorrekteAntwort;
    private String sound10SekundenTimer;
    private String soundKlicksoundA;
    private String soundBelohnung0Sterne;
    private String soundBelohnung1Stern;
    private String soundBelohnung2Sterne;
    private String soundBelohnung3Sterne;
    private String soundBelohnung4Sterne;
    private String soundBelohnung5Sterne;
    private String soundEnde;

    /**
     * Shown by finishGame and faded in before the score screen.
     */
    private TextView endMessage;

    /**
     * Play area layout, looked up on each focus gain; focus loss empties it.
     */
    RelativeLayout relativeLayout;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Hole Parameter
        if(!this.sdReady){
            this.finish();
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_sd, getClass().getName()+"\n");
            return;
        }
        // Without extras, or without the "path" key, an error screen is fired and the activity
        // finishes, returning before any layout is set.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            this.finish();
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_callparammissing, this.getClass().getName()
                            + "\n");
            return;
        }
        if (!b.containsKey("path")) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_callparammissing, this.getClass().getName()
                            + "\n");
            this.finish();
            return;
        }
        this.relPath = b.getString("path");
        // Info.json
        this.jsonInfo = new Info(Config.STORAGE_ROOT +
                this.helper.hashForLocalPath("tasks/" + b.getString("path")
                        + "/info.json"));
        // info.json is read from the hashed storage path of tasks/<path>/info.json; only a
        // non-empty file with controller type 5 is accepted here.
        if (this.jsonInfo.isEmpty() || this.jsonInfo.getControllerType() != 5) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_callparaminconsistent, getClass().getName()
                            + "\n");
            this.finish();
            return;
        }
        this.setTitle(this.jsonInfo.getTitle());
        this.setContentView(R.layout.countdown);

        // Paths of the controller sounds, passed to playSound as they stand.
        soundFalscheAntwort = "sounds/controller_sounds/Countdown_FalscheAntwort";
        soundKorrekteAntwort = "sounds/controller_sounds/Countdown_KorrekteAntwort";
        soundKlicksoundA = "sounds/controller_sounds/Klicksound_A";
        sound10SekundenTimer = "sounds/controller_sounds/Countdown_10SekundenTimer";
        soundBelohnung0Sterne = "sounds/controller_sounds/Belohnung_0Sterne";
        soundBelohnung1Stern = "sounds/controller_sounds/Belohnung_1Stern";
        soundBelohnung2Sterne = "sounds/controller_sounds/Belohnung_2Sterne";
        soundBelohnung3Sterne = "sounds/controller_sounds/Belohnung_3Sterne";
        soundBelohnung4Sterne = "sounds/controller_sounds/Belohnung_4Sterne";
        soundBelohnung5Sterne = "sounds/controller_sounds/Belohnung_5Sterne";
        soundEnde = "sounds/controller_sounds/Countdown_Ende";


        // Shape Header
        this.shapeHeader(this, this.relPath, this.jsonInfo, true, null);


        RelativeLayout layoutSpielfeld = (RelativeLayout) findViewById(R.id.countDownLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutSpielfeld.getLayoutParams();
        // Pushes the play area down by a tenth of the display height; the round itself is only
        // built later, when the window gains focus and the layout has a size.
        layoutParams.topMargin = (int) (displayHeight * 0.1);

        setAnimationDurationScale();
    }

    @Override
    public void onBackPressed() {
        //Animationen stoppen
        ListIterator<ObjectAnimator> animationIterator = animations.listIterator();
        while (animationIterator.hasNext()) {
            ObjectAnimator object = animationIterator.next();
            object.cancel();
        }//while animations

        // Returns to the task's menu before finishing this activity.
        ActivityHelper.fireMenuIntent(this.relPath, this, true, this.helper, this.isSchulversion);
        this.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The ticker counts are reset on both gaining and losing focus, so a rebuilt score screen
        // types its lines from the first character.
        scoreTextviewACount = 0;
        scoreTextviewBCount = 0;
        scoreTextviewCCount = 0;

        if (hasFocus) {

            // Each focus gain starts a new round from scratch: sizes are read now that the layout
            // is measured, points go back to 0, a fresh random selection is made and all views are
            // drawn again, with the start button waiting for a tap.
            relativeLayout = (RelativeLayout) findViewById(R.id.countDownLayout);
            animations = new LinkedList<ObjectAnimator>();
            width = relativeLayout.getWidth();
            height = relativeLayout.getHeight();
            points = 0;
            loadAnswers();
            drawElements();
        } else {

            //Spiel beenden
            gameFinished = true;
            //Handler stoppen
            handler.removeCallbacks(updateCountdown);
            //Animationen stoppen
            if (currentAnimation != null) {
                // Cancelling the fall runs its end callback, which still sets the marker and may
                // add points, but gameFinished is already true, so no effect animation or next
                // fall follows.
                currentAnimation.cancel();
            }
            ListIterator<ObjectAnimator> animationIterator = animations.listIterator();
            while (animationIterator.hasNext()) {
                ObjectAnimator object = animationIterator.next();
                object.cancel();
            }//while animations
            //Alle Childs löschen
            if (relativeLayout.getChildCount() > 0) {
                // Clearing every child discards the whole round, so the next focus gain redraws it
                // from scratch.
                relativeLayout.removeAllViews();
            }

            playSound(soundKlicksoundA, true);
        }
    }

    /**
     * Builds the candidate pool, picks getAnswersCount distinct elements at random and creates a
     * view for each pick; the views are built here but placed by drawElements.
     */
    private void loadAnswers() {
        // A copy, so the picture answers added below do not pile up in info.json's list with each
        // rebuild after a focus loss.
        answersList = jsonInfo.getAnswers() == null ? null : new LinkedList<CountdownElement>(jsonInfo.getAnswers());
        // A missing answer list in info.json leaves a pool made of tiles only.
        if (answersList == null) {
            answersList = new LinkedList<CountdownElement>();

        }

        // The task image is decoded once for each cutRow call; both calls pass the column count
        // from info.json and 2, differing only in the last argument, 0 for the first row and 1 for
        // the second.
        Bitmap[] firstRowTiles = BitmapHelper.cutRow(
                BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                        this.helper.hashForLocalPath("tasks/" + relPath + "aufgabe.png")),
                this.jsonInfo.getColumns(), 2, 0);
        Bitmap[] secondRowTiles = BitmapHelper.cutRow(
                BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                        this.helper.hashForLocalPath("tasks/" + relPath + "aufgabe.png")),
                this.jsonInfo.getColumns(), 2, 1);

        // First-row tiles get false and second-row tiles true as the second constructor argument;
        // apart from the bitmap, the other values are the same.
        for (Bitmap b : firstRowTiles) {
            CountdownElement add = new CountdownElement(null, false, false, null, b);
            answersList.add(add);

        }

        for (Bitmap b : secondRowTiles) {
            CountdownElement add = new CountdownElement(null, true, false, null, b);
            answersList.add(add);

        }

        answersSelectionList = new LinkedList<CountdownElement>();

        // Rejection sampling: a random index is drawn until it names an element not yet picked, so
        // the loop ends only while getAnswersCount stays at or below the pool size. Example: with
        // a pool of 8 and a count of 5, each draw for the fifth pick succeeds with chance 4/8.
        for (int i = 0; i < this.jsonInfo.getAnswersCount(); i++) {
            Boolean chooseAgain = true;
            int picker = 0;

            while (chooseAgain) {
                // Math.random() is below 1, so picker lies between 0 and size - 1.
                picker = (int) (Math.random() * answersList.size());

                if (!answersSelectionList.contains(answersList.get(picker))) {
                    chooseAgain = false;
                }
            }
            answersSelectionList.add(answersList.get(picker));
        }

        ListIterator<CountdownElement> list = answersSelectionList.listIterator();

        while (list.hasNext()) {

            CountdownElement element = list.next();

            // Text answers get a one-line centred TextView scaled by adjustTextScale with
            // width/3.5 and height/8; picture answers get a MoveableImageView showing the tile.
            if (element.getIsString()) {
                TextView text = new TextView(this);
                text.setText(element.getValue());
                text.setGravity(Gravity.CENTER);
                text.setLines(1);
                adjustTextScale(text, (float) (this.width / 3.5), (float) (this.width / 3.5), (this.height / 8));

                element.setView(text);
            } else {
                MoveableImageView image = new MoveableImageView(this, 100, 10, 20, 40, 40, false);
                image.setTile(element.getBitmap());

                element.setView(image);
            }

        }


    }


    /**
     * Adds the round's views to the play area in stacking order: the background, the selected
     * elements at their start positions near or above the top edge, the two answer buttons hidden
     * until start, the question banner with question and counter, one marker per element, and the
     * start button on top.
     */
    private void drawElements() {
        //Erstelle HintergrundBild
        background = new ImageView(this);
        Bitmap hintergrundBitmap = BitmapHelper.loadImage(Config.STORAGE_ROOT +
                        this.helper.hashForLocalPath("graphics/controller/Countdown_SpielHintergrund.png"),
                getResources(), width, height);
        background.setImageBitmap(hintergrundBitmap);
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        relativeLayout.addView(background, lp0);

        //drawElement
        ListIterator<CountdownElement> list = answersSelectionList.listIterator();

        while (list.hasNext()) {

            CountdownElement element = list.next();

            // Text elements get a width/3 by width/4 box centred horizontally whose top sits
            // width/20 above the layout. Example: width 1200 gives 400 by 300 at left 400, top
            // -60.
            if (element.getIsString()) {

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width / 3, width / 4);
                lp.leftMargin = width / 2 - width / 3 / 2;
                lp.topMargin = width / 5 - width / 4;

                relativeLayout.addView(element.getView(), lp);

            } else {

                // Pictures are scaled so their width is width/1.7 at the tile's aspect ratio and
                // placed a full view height above the top edge, so they start out of sight.
                // Example: width 1020 and a 300 px wide tile give scale 2, a 600 px wide view.
                float scale = (float) (this.width / 1.7 / element.getBitmap().getWidth());

                int scaledWidth = (int) (element.getBitmap().getWidth() * scale);
                int scaledHeight = (int) (element.getBitmap().getHeight() * scale);


                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lp.topMargin = -lp.height;

                relativeLayout.addView(element.getView(), lp);

            }

        }




        // Button colours and labels come from info.json; each answer button is width/3 wide and
        // height/8 tall, with width/3 - width/10 given for the text.
        final int[] leftColors = new int[2];
        leftColors[0] = jsonInfo.getButtonLeftColorA();
        leftColors[1] = jsonInfo.getButtonLeftColorB();
        final String buttonLeftText = jsonInfo.getButtonLeftText();
        final int leftTextWidth = (this.width / 3 - this.width / 10);
        final int leftButtonWidth = (this.width / 3);

        //Zeichne Button links
        leftButton = new AMButton(this, leftColors, 8, 2, Color.BLACK, buttonLeftText, Color.WHITE, leftTextWidth, this, leftButtonWidth, this.height / 8, 10);
        relativeLayout.addView(leftButton);

        leftButton.setX(10);
        // Both buttons sit one sixteenth of the height above the bottom edge, the left one 10 px
        // from the left and the right one 10 px from the right, and stay GONE until start is
        // pressed.
        leftButton.setY(height - height / 8 - height / 16);


        leftButton.setVisibility(View.GONE);

        //Zeichne Button rechts
        final int[] rightColors = new int[2];
        rightColors[0] = jsonInfo.getButtonRightColorA();
        rightColors[1] = jsonInfo.getButtonRightColorB();
        final String buttonRightText = jsonInfo.getButtonRightText();
        final int rightTextWidth = (this.width / 3 - this.width / 10);
        final int rightButtonWidth = (this.width / 3);

        rightButton = new AMButton(this, rightColors, 8, 2, Color.BLACK, buttonRightText, Color.WHITE, rightTextWidth, this, rightButtonWidth, this.height / 8, 10);
        relativeLayout.addView(rightButton);

        rightButton.setX(width - 10 - width / 3);
        rightButton.setY(height - height / 8 - height / 16);

        rightButton.setVisibility(View.GONE);


        // Beide Buttons werden auf die kleinere Schriftgröße eingestellt

        Log.e("Countdown", "L:" + leftButton.getTextSize() + "    R:" + rightButton.getTextSize());

        if (leftButton.getTextSize() > rightButton.getTextSize())
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightButton.getTextSize());
        else if (leftButton.getTextSize() < rightButton.getTextSize())
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftButton.getTextSize());


        // Erstelle Frage
        questionCounter = new ImageView(this);
        Bitmap questionBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                        this.helper.hashForLocalPath("graphics/controller/Countdown_FrageCounter.png")
        );

        questionCounter.setImageBitmap(questionBitmap);
        // The question banner image spans the full width at a height of width/2.8.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (int) (width / 2.8));

        relativeLayout.addView(questionCounter, lp);


        question = new TextView(this);
        question.setText(jsonInfo.getQuestion());
        question.setGravity(Gravity.CENTER);

        adjustTextScale(question, 1.5f, super.displayWidth, (float) (displayHeight * 0.1));

        // The question text box leaves width/3.375 free, split evenly on both sides. Example:
        // width 1350 gives a 950 px box with 200 px on each side.
        lp = new RelativeLayout.LayoutParams((int) (width - width / 3.375), width / 6);
        lp.leftMargin = (int) (width / 3.375 / 2.0);
        lp.topMargin = width / 60;

        relativeLayout.addView(question, lp);


        //Erstelle Zähler
        counter = new TextView(this);
        counter.setTextColor(Color.WHITE);
        // The counter starts at the configured time and updateCountdown reads its own text back
        // each second, so this text must stay a plain integer.
        counter.setText(Integer.toString(jsonInfo.getTime()));
        counter.setGravity(Gravity.CENTER);
        adjustTextScale(counter, 1.5f, Double.valueOf(super.displayWidth * 0.2).floatValue(), Double.valueOf(super.displayHeight * 0.2).floatValue());

        lp = new RelativeLayout.LayoutParams(width / 12, width / 12);
        lp.leftMargin = (int) (width / 11.1);
        lp.topMargin = (int) (width / 5.3);

        relativeLayout.addView(counter, lp);


        // Erstelle Pointsanzeigen

        pointsList = new LinkedList<ImageView>();

        // Markers are stacked on the right, width/16 apart starting at width/4; marker i belongs
        // to the element at index i of answersSelectionList.
        for (int i = 0; i < jsonInfo.getAnswersCount(); i++) {
            ImageView punkt = new ImageView(this);
            Bitmap pointsBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                    this.helper.hashForLocalPath("graphics/controller/Punkt_Neutral.png")
            );

            punkt.setImageBitmap(pointsBitmap);
            pointsList.add(punkt);

            lp = new RelativeLayout.LayoutParams(width / 5, height / 20);
            lp.leftMargin = (int) (width - width / 4.5);
            lp.topMargin = width / 4 + width * i / 16;

            relativeLayout.addView(punkt, lp);

        }

        // The start button is half the width wide, centred, with its top at 55% of the height.
        final int[] startColors = new int[2];
        startColors[0] = Color.rgb(0x4D, 0xB3, 0x39);
        startColors[1] = Color.rgb(0x46, 0x9E, 0x34);
        final String startText = "Start";
        final int startTextWidth = (this.width / 4);
        final int startButtonWidth = (this.width / 2);

        //Zeichne Button
        startButton = new AMButton(this, startColors, 12, 2, Color.rgb(0x0D, 0x4D, 0x00), startText, Color.WHITE, startTextWidth, this, startButtonWidth, this.height / 5, 20);
        relativeLayout.addView(startButton);

        startButton.setX(this.width / 2 - this.width / 4);
        startButton.setY((int) (height * 0.55));


    }

    /**
     * Takes the next element from the shared iterator and animates its view down by the play
     * area's height. The animator's end callback is where the element is judged: reaching the
     * bottom without a click leaves currentAnswerCorrect false and counts as wrong, while a click
     * cancels the animator, and a cancelled Android animator still calls onAnimationEnd. Callers
     * check hasNext first.
     */
    private void fallingDown() {
        aktuellesCountdownElement = globalerIterator.next();
        currentAnswerCorrect = false;

        PropertyValuesHolder pvhQ = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, height);

        ObjectAnimator questionAni = new ObjectAnimator();

        // Duration falls as speed rises. Example: speed 10 gives 20000 / 10 - 10 = 1990 ms.
        questionAni.setDuration((int) (20000 / jsonInfo.getSpeed()) - jsonInfo.getSpeed());
        questionAni.setValues(pvhQ);
        questionAni.setTarget(aktuellesCountdownElement.getView());

        questionAni.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // A correct answer switches its marker to the Punkt_Korrekt image, adds 10 points
                // and starts the win effect; otherwise the marker gets Punkt_Falsch and the miss
                // effect runs. The marker is found by the element's index in the selection list.
                if (currentAnswerCorrect) {
                    //Belege Punkt
                    Bitmap punktKorrekt = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                            helper.hashForLocalPath("graphics/controller/Punkt_Korrekt.png"));
                    pointsList.get(answersSelectionList.indexOf(aktuellesCountdownElement)).setImageBitmap(punktKorrekt);

                    points += 10;

                    correctAnimation(aktuellesCountdownElement);

                } else {

                    Bitmap punktFalsch = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                            helper.hashForLocalPath("graphics/controller/Punkt_Falsch.png"));
                    pointsList.get(answersSelectionList.indexOf(aktuellesCountdownElement)).setImageBitmap(punktFalsch);

                    mistakeAnimation(aktuellesCountdownElement);
                }


            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Kept so OnClick can cancel exactly this fall.
        currentAnimation = questionAni;
        questionAni.start();

    }

    /**
     * Detaches an element's view on a later pass of its message queue rather than inside the
     * animator callback; the parent check skips views that are already detached, for example after
     * focus loss emptied the layout.
     */
    private void removeCountdownElement(final CountdownElement countdownElement) {

        countdownElement.getView().post(new Runnable() {
            @Override
            public void run() {
                if (countdownElement.getView().getParent() != null)
                    ((ViewManager) countdownElement.getView().getParent()).removeView(countdownElement.getView());

            }
        });

    }

    /**
     * Start clears gameFinished, reveals the answer buttons, schedules the first countdown tick
     * one second out and drops the first element. The left button counts as right for an element
     * whose getCorrect is true and the right button for one whose getCorrect is false; either
     * button then cancels the current fall so its end callback scores it at once.
     */
    @Override
    public void OnClick(View v) {
        if (v == startButton) {
            playSound(soundKlicksoundA, true);
            gameFinished = false;

            //startGame
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            handler.postDelayed(updateCountdown, 1000);

            globalerIterator = answersSelectionList.listIterator();
            // An empty selection starts the countdown but no fall, so the round then ends only
            // when the time runs out.
            if (globalerIterator.hasNext()) {
                fallingDown();
            }
        } else {
            if (v == leftButton) {
                if (aktuellesCountdownElement.getCorrect()) {
                    currentAnswerCorrect = true;
                }
            } else if (v == rightButton) {
                if (!aktuellesCountdownElement.getCorrect()) {
                    currentAnswerCorrect = true;
                }
            }
            currentAnimation.cancel();
        }
    }

    /**
     * Plays the win effect on the judged element, growing it threefold while spinning it two full
     * turns about the Y axis over one second, then removes its view. The next element starts
     * falling at once, alongside this effect; after the last one the round ends. Nothing happens
     * once the game is finished, which stops falls from continuing after time-out or focus loss.
     */
    private void correctAnimation(final CountdownElement countdownElement) {
        Log.e("Countdown", "Correct Animation");
        if (!gameFinished) {
            playSound(soundKorrekteAntwort, false);
            PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 3);
            PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 3);
            PropertyValuesHolder pvhRot = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 720);


            ObjectAnimator anim = new ObjectAnimator();

            animations.add(anim);

            anim.setDuration(1000);
            anim.setValues(pvhSX, pvhSY, pvhRot);
            anim.setTarget(countdownElement.getView());
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {


                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hidden first so the view disappears at once, while the posted removal
                    // detaches it later.
                    countdownElement.getView().setVisibility(View.INVISIBLE);
                    removeCountdownElement(countdownElement);
                }

                @Override
                public void onAnimationCancel(Animator animator) {


                }

                @Override
                public void onAnimationRepeat(Animator animator) {


                }
            });

            anim.start();

            if (globalerIterator.hasNext()) {
                fallingDown();
            } else {
                finishGame("Spiel beendet");
                playSound(soundEnde, true);
            }
        }
    }

    /**
     * Miss effect: the same flow as correctAnimation, but the view shrinks to a fifth of its size
     * while spinning two turns about the X axis.
     */
    private void mistakeAnimation(final CountdownElement countdownElement) {

        if (!gameFinished) {
            playSound(soundFalscheAntwort, false);

            PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2f);
            PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2f);
            PropertyValuesHolder pvhRot = PropertyValuesHolder.ofFloat(View.ROTATION_X, 720);

            ObjectAnimator anim = new ObjectAnimator();

            animations.add(anim);

            anim.setDuration(1000);
            anim.setValues(pvhSX, pvhSY, pvhRot);
            anim.setTarget(countdownElement.getView());
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {


                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    countdownElement.getView().setVisibility(View.INVISIBLE);
                    removeCountdownElement(countdownElement);
                }

                @Override
                public void onAnimationCancel(Animator animator) {


                }

                @Override
                public void onAnimationRepeat(Animator animator) {


                }
            });

            anim.start();

            if (globalerIterator.hasNext()) {
                fallingDown();
            } else {
                finishGame("Spiel beendet");
                playSound(soundEnde, true);
            }
        }
    }

    /**
     * Ends the round by list end or time-out: stops the countdown, queues removal of the buttons,
     * counter, banner, question, markers and every element not yet reached, then fades in the end
     * message for 1.5 s and, when the fade ends, hides it and starts the score sequence.
     */
    private void finishGame(String text) {
        Log.e("Countdown", "finish Game");
        gameFinished = true;
        aktuellesCountdownElement.getView().clearAnimation();
        handler.removeCallbacks(updateCountdown);

        ((View) rightButton.getParent()).post(new Runnable() {
            @Override
            public void run() {

                ((ViewManager) rightButton.getParent()).removeView(rightButton);
                ((ViewManager) leftButton.getParent()).removeView(leftButton);
                ((ViewManager) counter.getParent()).removeView(counter);
                ((ViewManager) questionCounter.getParent()).removeView(questionCounter);
                ((ViewManager) question.getParent()).removeView(question);
                ListIterator<ImageView> punkteIterator = pointsList.listIterator();
                while (punkteIterator.hasNext()) {
                    ImageView i = punkteIterator.next();
                    ((ViewManager) i.getParent()).removeView(i);
                }
                // Whatever the shared iterator has not yet returned is still in the layout, so
                // draining it removes those views; the element already falling is not among them.
                while (globalerIterator.hasNext()) {
                    CountdownElement i = globalerIterator.next();
                    View v = i.getView();
                    ((ViewManager) v.getParent()).removeView(v);
                }

            }
        });

        endMessage = new TextView(this);
        endMessage.setText(text);
        endMessage.setGravity(Gravity.CENTER);

        adjustTextScale(endMessage, this.width / 2, this.width / 2, this.height / 4);

        // The message box is half the width and a quarter of the height, centred. Example: 1000 by
        // 1600 gives 500 by 400 at left 250, top 600.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.width / 2, this.height / 4);
        lp.leftMargin = this.width / 2 - this.width / 2 / 2;
        lp.topMargin = this.height / 2 - this.height / 4 / 2;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.countDownLayout);
        layout.addView(endMessage, lp);

        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setDuration(1500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {

                endMessage.setVisibility(View.INVISIBLE);
                startScore();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {


            }
        });

        endMessage.startAnimation(fadeIn);
    }

    /**
     * Fades the old background out, then swaps its image for a solid colour, adds the bar view and
     * the result image above it, parks the bar one width to the left and fades the background back
     * in; animateScore runs when that fade ends.
     */
    private void startScore() {

        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {

                //hide old Background
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.countDownLayout);
                background.setImageBitmap(null);
                background.setBackgroundColor(Color.rgb(0x80, 0x46, 0x0A));

                //Set new Background
                secondBackground = new ImageView(CountdownActivity.this);
                secondBackground.setImageBitmap(null);
                secondBackground.setBackgroundColor(Color.rgb(0xFF, 0xF0, 0x00));

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.addView(secondBackground, lp);

                thirdBackground = new ImageView(CountdownActivity.this);
                Bitmap hintergrundErgebnis = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                        helper.hashForLocalPath("graphics/controller/Countdown_ErgebnisHintergrund.png"));

                thirdBackground.setImageBitmap(hintergrundErgebnis);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                thirdBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

                layout.addView(thirdBackground, lp);


                //Set Background X-Position
                secondBackground.setX(-width);


                // With its translation at -width the bar starts entirely left of the play area;
                // the bar animation in animateScore slides it back in by the score ratio.
                Animation fadeIn = AnimationUtils.loadAnimation(CountdownActivity.this, android.R.anim.fade_in);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {


                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        animateScore();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {


                    }
                });

                background.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        background.startAnimation(fadeOut);
    }

    /**
     * Builds the result screen: three panels slide in from the left, the picture of the child
     * slides in from the right, three score lines are typed out one after another, and after 3 s
     * the yellow bar fills the width in proportion to the score with a reward sound picked from
     * that ratio; once the bar stops, tapping the result image returns to the menu.
     */
    private void animateScore() {

        //Layout
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.countDownLayout);


        for (int i = 0; i < 3; i++) {
            //Bilder Bruch
            ImageView image = new ImageView(this);
            Bitmap bruchBild = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                    this.helper.hashForLocalPath("graphics/controller/Countdown_ErgebnisPunkteflaeche.png"));

            image.setImageBitmap(bruchBild);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width - width / 5, height / 8);
            // Panels are height/8 tall with a quarter-panel gap between them. Example: height 1600
            // gives 200 px panels with tops at 640, 890 and 1140.
            lp.topMargin = (int) (height / 2.5) + lp.height * i + lp.height * i / 4;
            lp.leftMargin = width / 20;


            // The view is shifted left by its own width, its margin and 300 px per index, and the
            // TranslateAnimation moves it back by the same distance with fillAfter, so it ends
            // drawn at its laid-out place. All three panels take 1500 ms, so those starting
            // farther out move faster.
            image.setX(image.getX() - (lp.width + lp.leftMargin + 300 * i));

            layout.addView(image, lp);


            Animation slideIn;
            float destX = lp.width + lp.leftMargin + 300 * i;


            slideIn = new TranslateAnimation(0, destX, 0, 0);

            slideIn.setDuration(1500);
            slideIn.setFillAfter(true);
            slideIn.setInterpolator(new LinearInterpolator());
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {


                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }
            });

            image.startAnimation(slideIn);

        }


        //Zeichne das Kind
        ImageView image = new ImageView(this);
        Bitmap child = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT +
                this.helper.hashForLocalPath("graphics/controller/Countdown_ErgebnisJunge.png"));

        image.setImageBitmap(child);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (width / 2.5), (int) (height / 1.75));
        lp.topMargin = (height - lp.height) - (int) (height / 12.4);
        lp.leftMargin = width - lp.width;

        layout.addView(image, lp);
        // The child is pushed right by its own width, off the right edge, and slides back over 500
        // ms.
        image.setX(image.getX() + lp.width);

        float destX = -lp.width;

        Animation slideIn = new TranslateAnimation(0, destX, 0, 0);

        slideIn.setDuration(500);
        slideIn.setFillAfter(true);
        slideIn.setInterpolator(new LinearInterpolator());
        image.startAnimation(slideIn);


        //Zeige Punktanzahl
        scoreTextviewA = new TextView(this);
        scoreTextviewA.setGravity(Gravity.CENTER_VERTICAL);
        scoreTextviewA.setText("Platzhalter Text");
        scoreTextviewA.setTextSize(3.0f);

        adjustTextScale(scoreTextviewA, this.width - this.width / 2, this.width - this.width / 2, this.height / 11);


        RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(this.width - this.width / 2, this.height / 11);
        lpText.topMargin = (int) (height / 2.45);
        lpText.leftMargin = (int) (this.width * 0.15);

        // The TextViews start empty; the full lines are kept in fields for the tickers.
        scoreTextviewA.setText("");
        scoreTextviewAText = ("Punktzahl: " + points);

        layout.addView(scoreTextviewA, lpText);

        //Zeige Zeitbonus
        scoreTextviewB = new TextView(this);
        scoreTextviewB.setGravity(Gravity.CENTER_VERTICAL);
        scoreTextviewB.setText("Platzhalter Text");
        scoreTextviewB.setTextSize(3.0f);

        adjustTextScale(scoreTextviewB, this.width - this.width / 2, this.width - this.width / 2, this.height / 11);

        lpText = new RelativeLayout.LayoutParams(this.width - this.width / 2, this.height / 11);
        // Each line sits one panel height plus a quarter further down, matching the panel spacing.
        lpText.topMargin = (int) ((height / 2.45) + (height * 1 / 8) + (height * 1 / 8) / 4);
        lpText.leftMargin = (int) (this.width * 0.15);

        scoreTextviewB.setText("");
        scoreTextviewBText = ("Zeitbonus: " + time);

        layout.addView(scoreTextviewB, lpText);

        //Zeige Gesamt
        scoreTextviewC = new TextView(this);
        scoreTextviewC.setGravity(Gravity.CENTER_VERTICAL);
        scoreTextviewC.setText("Platzhalter Text");
        scoreTextviewC.setTextSize(3.0f);

        adjustTextScale(scoreTextviewC, this.width - this.width / 2, this.width - this.width / 2, this.height / 11);

        lpText = new RelativeLayout.LayoutParams(this.width - this.width / 2, this.height / 11);
        lpText.topMargin = (int) ((height / 2.45) + (height * 2 / 8) + (height * 2 / 8) / 4);
        lpText.leftMargin = (int) (this.width * 0.15);

        scoreTextviewCText = ("Gesamt: " + (points + time));
        scoreTextviewC.setText("");

        layout.addView(scoreTextviewC, lpText);


        // Typing starts 1.2 s in, while the panels are still sliding.
        handler.postDelayed(textTickerA, 1200);

        final String belohnungsSound;

        // Ratio of achieved to possible score, where the time bonus counts on both sides: (points
        // + time) / (count * 10 + time), capped at 1. Example: 5 elements, 4 right and 12 s left
        // give 52 / 62 ≈ 0.84, which selects the five-star sound; 2 right with 0 s left give 20 /
        // 50 = 0.4, which selects zero stars.
        double verhaeltniss = (points + time) / (((jsonInfo.getAnswersCount() * 10) + time) * 1.0);

        if (verhaeltniss > 1) {

            verhaeltniss = 1;
        }

        // Bands are a tenth wide: up to 0.4 gives 0 stars, each further 0.1 one more star, and
        // above 0.8 five stars.
        if (verhaeltniss <= 0.4) {

            belohnungsSound = soundBelohnung0Sterne;
        } else if (verhaeltniss > 0.4 && verhaeltniss <= 0.5) {

            belohnungsSound = soundBelohnung1Stern;
        } else if (verhaeltniss > 0.5 && verhaeltniss <= 0.6) {

            belohnungsSound = soundBelohnung2Sterne;
        } else if (verhaeltniss > 0.6 && verhaeltniss <= 0.7) {

            belohnungsSound = soundBelohnung3Sterne;
        } else if (verhaeltniss > 0.7 && verhaeltniss <= 0.8) {

            belohnungsSound = soundBelohnung4Sterne;
        } else {

            belohnungsSound = soundBelohnung5Sterne;
        }

        // The target translation leaves the fraction verhaeltniss of the width covered. Example:
        // width 1000 and ratio 0.4 move the bar from -1000 to -600.
        PropertyValuesHolder pvhBar = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, (int) (this.width * verhaeltniss) - width);

        ObjectAnimator barAnimation = new ObjectAnimator();

        animations.add(barAnimation);

        barAnimation.setDuration(1500);
        barAnimation.setValues(pvhBar);
        barAnimation.setTarget(secondBackground);
        // The bar starts 3 s after this call, after the 1.5 s panel slide has ended.
        barAnimation.setStartDelay(3000);

        barAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                playSound(belohnungsSound, true);

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The exit tap is armed only after the bar has stopped.
                thirdBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ActivityHelper.fireMenuIntent(relPath, CountdownActivity.this, true, helper);
                        finish();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {


            }

            @Override
            public void onAnimationRepeat(Animator animator) {


            }
        });

        barAnimation.start();

    }

    /**
     * One-second tick: reads the counter text, lowers it by one, stores it in time and shows it;
     * at 10 it plays the timer sound, above 0 it reschedules itself, and at 0 it ends the round
     * with the time-out message unless the game has already finished.
     */
    private Runnable updateCountdown = new Runnable() {

        @Override
        public void run() {
            Log.e("Countdown", "runnable");
            int secondsLeft = Integer.parseInt(counter.getText().toString());
            secondsLeft--;
            time = secondsLeft;
            counter.setText(Integer.toString(secondsLeft));

            // Fires once, on the tick that reaches 10.
            if (secondsLeft == 10) {

                Log.e("Countdown", "Starte Timer---------------------------------------");

                playSound(sound10SekundenTimer, true);

            }

            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000);
            } else {
                if (!gameFinished) {
                    finishGame("Zeit abgelaufen");
                }
            }

        }
    };

    /**
     * Reveals one more character every 50 ms; once the whole line shows, it hands over to
     * textTickerB, which does the same and then starts textTickerC, the last in the chain.
     * Example: "Punktzahl: 40" has 13 characters, so it takes 13 ticks.
     */
    private Runnable textTickerA = new Runnable() {

        @Override
        public void run() {
            scoreTextviewACount++;

            // The substring ends at the count, so the count must start at 0 for the line to begin
            // from its first character.
            scoreTextviewA.setText(scoreTextviewAText.substring(0, scoreTextviewACount));

            if (scoreTextviewACount < scoreTextviewAText.length()) {
                handler.postDelayed(this, 50);
            } else {
                handler.postDelayed(textTickerB, 50);
            }


        }
    };

    /**
     * Second line of the chain, started by textTickerA once its line is complete.
     */
    private Runnable textTickerB = new Runnable() {

        @Override
        public void run() {
            scoreTextviewBCount++;

            scoreTextviewB.setText(scoreTextviewBText.substring(0, scoreTextviewBCount));


            if (scoreTextviewBCount < scoreTextviewBText.length()) {
                handler.postDelayed(this, 50);
            } else {
                handler.postDelayed(textTickerC, 50);
            }


        }
    };

    /**
     * Last line of the chain; it stops rescheduling itself once its whole line shows.
     */
    private Runnable textTickerC = new Runnable() {

        @Override
        public void run() {
            scoreTextviewCCount++;

            scoreTextviewC.setText(scoreTextviewCText.substring(0, scoreTextviewCCount));


            if (scoreTextviewCCount < scoreTextviewCText.length()) {
                handler.postDelayed(this, 50);
            }

        }
    };


}
