/*
 * Sign-up step where four image toggles pick the user's own gender and the genders sought, each
 * kept as an int code. Seek toggles combine, so both selected gives 3, while the male and female
 * toggles exclude each other. Every tap recomputes its code from the views' selected states and
 * re-runs checkDoneBtn, which enables Next only when both codes differ from -1. Next writes both
 * codes to SignActivity as strings and loads SignupFragment; back relaunches the app's launcher
 * activity.
 */
package com.ixmevex.kiker.page.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.TopBar;

public class SignupSeekingGenderFragment extends SignBaseFragment implements View.OnClickListener{

    private SignActivity activity;
    private TopBar topBar;
    /**
     * Sought codes: -1 none, 1 male, 2 female, 3 both. gender uses only -1, 1 and 2.
     */
    private int seekGender = -1;
    private int gender = -1;

    /**
     * The views' selected state is the source of truth: each tap derives the codes from it, and
     * the images are swapped by hand to match it.
     */
    ImageView seekMale;
    ImageView seekFemale;
    ImageView male;
    ImageView female;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SignActivity) context;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TextView btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        initListener(this, btRequest);

        seekMale = bind(R.id.seek_male);
        seekFemale = bind(R.id.seek_female);
        male = bind(R.id.male);
        female = bind(R.id.female);

        // Example: with seekFemale selected, a tap selecting seekMale gives 3; a second tap
        // deselects it and gives 2; with neither selected the code is -1.
        seekMale.setOnClickListener( v -> {
            seekMale.setSelected(!seekMale.isSelected());

            if(seekMale.isSelected()){

                if (seekFemale.isSelected()){
                    seekGender = 3;
                }else{
                    seekGender = 1;
                }

                seekMale.setImageResource(R.mipmap.seek_male);
            }else{
                if (seekFemale.isSelected()){
                    seekGender = 2;
                }else {
                    seekGender = -1;
                }
                seekMale.setImageResource(R.mipmap.seek_male_normal);

            }
            checkDoneBtn();
        });

        seekFemale.setOnClickListener(v -> {
            seekFemale.setSelected(!seekFemale.isSelected());

            if(seekFemale.isSelected()){

                if (seekMale.isSelected()){
                    seekGender = 3;
                }else{
                    seekGender = 2;
                }

                seekFemale.setImageResource(R.mipmap.seek_female);
            }else{
                if (seekMale.isSelected()){
                    seekGender = 1;
                }else {
                    seekGender = -1;
                }
                seekFemale.setImageResource(R.mipmap.seek_famale_normal);

            }
            checkDoneBtn();
        });

        // Selecting male clears female's selection and image so only one own gender is ever
        // selected; deselecting male sets gender to -1 without touching female.
        male.setOnClickListener( v -> {
            male.setSelected(!male.isSelected());

            if(male.isSelected()){
                gender = 1;
                female.setSelected(false);
                female.setImageResource(R.mipmap.seek_famale_normal);
                male.setImageResource(R.mipmap.seek_male);
            }else{
                gender = -1;
                male.setImageResource(R.mipmap.seek_male_normal);
            }
            checkDoneBtn();
        });

        female.setOnClickListener(v -> {
            female.setSelected(!female.isSelected());

            if(female.isSelected()){
                gender = 2;
                male.setSelected(false);
                male.setImageResource(R.mipmap.seek_male_normal);
                female.setImageResource(R.mipmap.seek_female);
            }else{
                gender = -1;
                female.setImageResource(R.mipmap.seek_famale_normal);
            }
            checkDoneBtn();
        });


        initData();

        // Both codes start at -1, so Next begins disabled until one seek toggle and one own-gender
        // toggle are selected.
        bind(R.id.btRequest).setEnabled(false);
    }

    /**
     * Reads the codes, not the views; the listeners keep them in step with the selected states.
     */
    private void checkDoneBtn(){
        if (seekGender == -1 || gender == -1){
            bind(R.id.btRequest).setEnabled(false);
        }else{
            bind(R.id.btRequest).setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.btRequest){
            // Codes are stored as text such as "1" or "3"; SignupFragment later overwrites
            // activity.seekGender with its own view's selection.
            activity.gender = gender+"";
            activity.seekGender = seekGender+"";

            activity.loadSigninFragment(new SignupFragment());
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_signup_1;
    }

    @Override
    public void onBackPressed() {
        // Relaunches the app's launcher activity with CLEAR_TOP and finishes this activity,
        // leaving the sign-up flow entirely.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private void initData() {
    }


}
