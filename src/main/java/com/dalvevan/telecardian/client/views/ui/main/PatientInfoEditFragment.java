/*
 * Screen for editing or creating a patient record, backed by an activity-scoped
 * PatientEditInfoViewModel that holds the form and the photo bytes. The arguments choose the mode:
 * STATE 0 updates the record at URI and STATE 1 inserts a new one. save checks the view model's
 * validity before calling the matching method. A photo comes from the camera or the gallery and
 * goes through the cropper. It is then decoded, turned upright from its EXIF orientation, cut to a
 * square, scaled to 800 pixels and stored as JPEG bytes, and the view model's LiveData then
 * redraws the image view.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.databinding.PatientInfoEditFragmentBinding;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.TextValidator;
import com.dalvevan.utils.DatePickerFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Reflection;
import kotlin.math.MathKt;

public final class PatientInfoEditFragment extends Fragment {
    /**
     * Companion has no members, and its private constructor leaves this field as its only
     * instance.
     */
    public static final Companion Companion = new Companion();
    private static final String TAG = PatientInfoEditFragment.class.getSimpleName();

    /**
     * Record URI from the URI argument, or Archive.Patients.CONTENT_URI when that argument is
     * absent; it is passed to loadPatient in update mode.
     */
    private Uri patientUri;
    /**
     * STATE argument: 0 updates the loaded patient and 1 inserts a new one; any other value makes
     * save only log an error.
     */
    private int state;
    /**
     * SET_DEF_PATIENT argument, forwarded unchanged to insertPatient.
     */
    private boolean setDefaultPatient;
    /**
     * Pattern dd.MM.yyyy, assigned in onCreateView. setDateText and the date picker both use it,
     * and both are reached only through listeners set up after it is assigned.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Inserts an empty MediaStore image row titled with the current local time as yyyyMMdd_HHmmss
     * and returns its content URI, for the camera to write into.
     */
    private Uri createImageUri() {
        ContentResolver resolver = requireContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.TITLE,
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date()));
        return resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    /**
     * URI that launchCamera gave to the camera; the camera result callback crops it only when it
     * is non-null.
     */
    private Uri photoUri;

    /**
     * Encodes at JPEG quality 100 into memory. These bytes are what the view model stores and what
     * sharePhoto later writes out.
     */
    private final byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream;
        stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] toJpegBytes = stream.toByteArray();
        return toJpegBytes;
    }

    /**
     * Keeps the largest centered square. For 3000x4000 the side is 3000, the horizontal offset
     * (3000-4000)/2 = -500 is clamped to 0, and the vertical offset is 500, keeping rows 500 to
     * 3499. A square input keeps its full size with both offsets 0.
     */
    private final Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = height > width ? width : height;
        // When height exceeds width this reduces to width, otherwise it stays height, so both
        // sides equal the shorter one.
        int newHeight = height > width ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;
        Bitmap ret = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
        return ret;
    }

    /**
     * Rotates with a filtered transform. createBitmap sizes the result to the rotated bounds, so
     * 90 and 270 degrees swap width and height. A null bitmap gives null.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return (bitmap != null) ? Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true
        ) : null;
    }

    /**
     * Scales by the larger of the two ratios, so the shorter side lands on targetWidth. A
     * 1200x1200 square is scaled by 800/1200 to 800x800, and a 600x600 one is enlarged by 800/600
     * to 800x800. The sides are rounded to whole pixels.
     */
    private final Bitmap scaleBitmap(Bitmap source, float targetWidth, boolean filter) {
        float x = targetWidth / source.getWidth();
        float y = targetWidth / source.getHeight();
        float coeff = kotlin.ranges.RangesKt.coerceAtLeast(x, y);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                source,
                MathKt.roundToInt(source.getWidth() * coeff),
                MathKt.roundToInt(coeff * source.getHeight()),
                filter
        );
        return scaledBitmap;
    }

    /**
     * Opens an image picker over external images; the gallery callback sends the chosen URI on to
     * cropping.
     */
    private final void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryLauncher.launch(intent);
    }

    /**
     * Starts from default crop options and lets PhotoZoomOptionsInitializer change them to a fixed
     * square JPEG crop before launching. The result arrives in the crop callback registered in the
     * constructor.
     */
    private final void cropPhoto(Uri uri) {
        CropImageContractOptions options = new CropImageContractOptions(uri, new CropImageOptions());
        PhotoZoomOptionsInitializer.INSTANCE.invoke(options);
        cropLauncher.launch(options);
    }

    /**
     * Opens the cropped image twice, because decoding uses up the first stream: once to decode the
     * bitmap and once for ExifInterface to read the orientation.
     */
    private final void loadAndRotatePhoto(Uri uri) {
        Bitmap bitmap;
        try {
            InputStream inputStream = requireContext().getContentResolver().openInputStream(uri);
            try {
                bitmap = inputStream != null ? BitmapFactory.decodeStream(inputStream) : null;
            } catch (Throwable e) {
                // closeFinally closes the stream, adds any close failure to e as suppressed, and
                // lets e be rethrown.
                CloseableKt.closeFinally(inputStream, e);
                throw e;
            }
            CloseableKt.closeFinally(inputStream, null);
            InputStream exifStream = requireContext().getContentResolver().openInputStream(uri);
            int orientation;
            try {
                ExifInterface exif = exifStream != null ? new ExifInterface(exifStream) : null;
                // Defaults to 1 (normal) when the tag is absent. With no stream the value is 0,
                // which matches no case below and leaves the bitmap unrotated.
                orientation = exif != null ? exif.getAttributeInt("Orientation", 1) : 0;
            } catch (Throwable e) {
                CloseableKt.closeFinally(exifStream, e);
                throw e;
            }
            CloseableKt.closeFinally(exifStream, null);
            // Standard EXIF values: 3 needs 180 degrees, 6 needs 90 clockwise and 8 needs 270.
            // Every other value, mirrored ones included, leaves the bitmap as decoded.
            switch (orientation) {
                case 3:
                    bitmap = rotateBitmap(bitmap, 180f);
                    break;
                case 6:
                    bitmap = rotateBitmap(bitmap, 90f);
                    break;
                case 8:
                    bitmap = rotateBitmap(bitmap, 270f);
                    break;
            }

            // A failed decode reaches here as a null bitmap, which clears the stored photo.
            setPhoto(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a bitmap into stored bytes by squaring, scaling to 800 pixels and JPEG encoding. A
     * null bitmap stores null, which is how the delete option clears the photo.
     */
    private void setPhoto(Bitmap bitmap) {
        byte[] bytes;
        if (bitmap != null) {
            bitmap = cropToSquare(bitmap);
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap, 800f, true);
                bytes = toJpegBytes(bitmap);
            } else
                bytes = null;
        } else
            bytes = null;
        getViewModel().setPhoto(bytes);
    }

    /**
     * The first call creates or fetches the view model through the activity-scoped providers, and
     * later calls return the same instance.
     */
    private final PatientEditInfoViewModel getViewModel() {
        return (PatientEditInfoViewModel)viewModel.getValue();
    }

    /**
     * The camera writes the full image to photoUri rather than returning a thumbnail. The camera
     * callback then sends that URI to the cropper.
     */
    private final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = createImageUri();
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraLauncher.launch(intent);
    }

    /**
     * Copies the current photo bytes into a new MediaStore image titled "title" and offers it
     * through the system share chooser.
     */
    private final void sharePhoto() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = requireContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outputStream;
        try {
            outputStream = requireContext().getContentResolver().openOutputStream(uri);
            if (outputStream != null)
                outputStream.write((byte[]) getViewModel().getPhoto().getValue());
            if (outputStream != null)
                outputStream.close();
        } catch (Exception e) {
            // A write failure is only printed; the chooser still opens with the new URI.
            System.err.println(e.toString());
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Share Image"));
    }

    /**
     * With a photo present the menu offers take, gallery, share and delete; without one it offers
     * only the first two. So positions 2 and 3 only come up when there is a photo to share or
     * delete.
     */
    private final void showPhotoOptions() {
        CharSequence[] options;
        if (getViewModel().getPhoto().getValue() != null) {
            options = new CharSequence[4];
            options[0] = getString(R.string.take_photo);
            options[1] = getString(R.string.choose_from_gallery);
            options[2] = getString(R.string.share);
            options[3] = getString(R.string.delete);
        }
        else {
            options = new CharSequence[2];
            options[0] = getString(R.string.take_photo);
            options[1] = getString(R.string.choose_from_gallery);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(options,
                (t, id) -> {
                    switch (id) {
                        case 0:
                            launchCamera();
                            break;
                        case 1:
                            pickFromGallery();
                            break;
                        case 2:
                            sharePhoto();
                            break;
                        case 3:
                            setPhoto(null);
                            break;
                        default:
                            // Any other position just closes the dialog.
                            t.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Writes the date as dd.MM.yyyy only when its year is after 1900. A null date or an earlier
     * year leaves the field's text as it was.
     */
    private final void setDateText(EditText editText, Date date) {
        Calendar calendar;
        if (date != null) {
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            if (calendar.get(Calendar.YEAR) > 1900) {
                String dateText = dateFormat.format(calendar.getTime());
                editText.setText(dateText);
            }
        }
    }

    private EditText birthDateEditText;
    private EditText heightEditText;
    private EditText noteEditText;
    private EditText idCodeEditText;
    private Spinner genderSpinner;

    private EditText weightEditText;
    private EditText emailEditText;
    private EditText telephoneEditText;
    private EditText addressEditText;

    private ImageView patientPhotoImageView;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // With this fragment as lifecycle owner and the view model set, bound LiveData in the
        // layout refreshes the views on its own.
        final PatientInfoEditFragmentBinding binding = PatientInfoEditFragmentBinding.inflate(getLayoutInflater(), container, false);
        final View view = binding.getRoot();
        binding.setLifecycleOwner(this);
        binding.setViewModel(getViewModel());
        setHasOptionsMenu(true);

        // requireArguments throws when no bundle was supplied, so callers must always pass
        // arguments.
        Bundle args = requireArguments();
        String initName = args.getString("NAME");
        state = args.getInt("STATE");
        patientUri = args.getParcelable("URI");
        if (patientUri == null)
            patientUri = Archive.Patients.CONTENT_URI;
        setDefaultPatient = args.getBoolean("SET_DEF_PATIENT");
        // Loads the record only in update mode and only on a fresh start. After recreation the
        // activity-scoped view model still holds the edited form, which a reload would overwrite.
        if (patientUri != null && state == 0 && savedInstanceState == null) {
            getViewModel().loadPatient(patientUri);
            if (initName != null) {
                getViewModel().getForm().setName(initName);
                binding.sixthEditText.setSelection(binding.sixthEditText.getText().length());
            }
        }
        // Applies the NAME argument on a fresh start in either mode and moves the cursor to the
        // end of that field.
        if (savedInstanceState == null && initName != null) {
            getViewModel().getForm().setName(initName);
            binding.sixthEditText.setSelection(binding.sixthEditText.getText().length());
        }

        patientPhotoImageView = view.findViewById(R.id.patientPhotoImageView);
        ImageView clearPhotoButton = view.findViewById(R.id.clearPhotoButton);
        // Redraws the image from the stored bytes on each change, and null shows no image. The
        // observer is tied to the view lifecycle, so it stops when the view is destroyed.
        getViewModel().getPhoto().observe(getViewLifecycleOwner(),
                (bytes) -> {
                    patientPhotoImageView.setImageBitmap(bytes != null ? BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length) : null);
                });
        // A long press always opens the photo menu, even when a photo exists.
        patientPhotoImageView.setOnLongClickListener(v -> {
            checkPermissionAndShowOptions();
            return true;
        });

        // A tap with a photo shows a copy of it in clearPhotoButton; a tap without one opens the
        // photo menu.
        patientPhotoImageView.setOnClickListener((v) -> {
            if (patientPhotoImageView.getDrawable() != null &&
                    getViewModel().getPhoto().getValue() != null) {
                clearPhotoButton.setImageDrawable(patientPhotoImageView.getDrawable());
                clearPhotoButton.setVisibility(View.VISIBLE);
            } else
                checkPermissionAndShowOptions();
        });
        // Tapping the copy only hides it; the stored photo is not changed.
        clearPhotoButton.setOnClickListener((v) -> {
            clearPhotoButton.setVisibility(View.GONE);
        });

        birthDateEditText = view.findViewById(R.id.editTextBirthDate);
        genderSpinner = view.findViewById(R.id.spinnerGender);
        idCodeEditText = view.findViewById(R.id.editTextIdCode);
        heightEditText = view.findViewById(R.id.editTextHeight);
        weightEditText = view.findViewById(R.id.editTextWeight);
        noteEditText = view.findViewById(R.id.editTextNote);
        addressEditText = view.findViewById(R.id.editTextAddress);
        telephoneEditText = view.findViewById(R.id.editTextTelephone);
        emailEditText = view.findViewById(R.id.editTextEmail);

        // Display and parsing share this pattern, so text in any other format fails to parse and
        // the picker starts at today.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        ImageButton pickBirthDateButton = view.findViewById(R.id.imageButtonBirthDate);
        // Opens the picker at the date in the field, or at today when the text is empty or cannot
        // be parsed. The chosen date is written back through setDateText.
        pickBirthDateButton.setOnClickListener((v) -> {
            Calendar cal = Calendar.getInstance();
            try {
                Date date = dateFormat.parse(birthDateEditText.getText().toString());
                cal.setTime(date);
            } catch (ParseException ignored) {
            }
            DatePickerFragment datePicker = new DatePickerFragment();
            datePicker.setDateSetListener((picker, year, month, day) -> {
                // A fresh Calendar keeps the current time of day, and only the year, month and day
                // are replaced. The month goes straight into Calendar.MONTH, so it is taken as
                // zero-based.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                setDateText(birthDateEditText, calendar.getTime());
            });
            // The picker receives its starting date as YEAR, MONTH and DAY_OF_MONTH arguments,
            // with MONTH zero-based as Calendar returns it.
            Bundle bundle = new Bundle();
            bundle.putInt("YEAR", cal.get(Calendar.YEAR));
            bundle.putInt("MONTH", cal.get(Calendar.MONTH));
            bundle.putInt("DAY_OF_MONTH", cal.get(Calendar.DAY_OF_MONTH));
            datePicker.setArguments(bundle);
            datePicker.show(
                    requireActivity().getSupportFragmentManager(),
                    "Date Picker"
            );
        });

        // These validators accept any text. save calls validate on each one, but the view model
        // alone decides whether saving goes ahead.
        validators.add(new EmptyValidator(binding.sixthEditText, binding.scrollView));
        validators.add(new EmptyValidator(binding.maskedEditText, binding.scrollView));
        validators.add(new EmptyValidator(binding.thirdEditText, binding.scrollView));
        validators.add(new EmptyValidator(binding.eighthEditText, binding.scrollView));

        // The layout may lack a view with this id, hence the null check. The menu item with the
        // same id goes through onOptionsItemSelected instead.
        Button saveButton = view.findViewById(R.id.action_save);
        if (saveButton != null)
            saveButton.setOnClickListener((v) -> save());

        // Asks whether to save when the view model reports unsaved changes. Save runs the same
        // path as the save action; No tells the view model to close without saving.
        getViewModel().getUnsavedChangesEvent().observe(getViewLifecycleOwner(), (dummy) -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setMessage(getString(R.string.question_save_changes));
            dialog.setPositiveButton(R.string.save,
                    (t, id) -> {
                        t.dismiss();
                        save();
                    });
            dialog.setNegativeButton(R.string.no,
                    (t, id) -> {
                        t.dismiss();
                        getViewModel().requestClose();
                    });
            dialog.show();
        });

        return view;
    }

    /**
     * Filled in onCreateView; save runs every entry.
     */
    private final ArrayList<TextValidator> validators = new ArrayList<TextValidator>();

    /**
     * isFormValid alone decides whether to continue, and each validator's validate still runs when
     * the form is invalid. Then state picks the operation: 0 updates the loaded patient and 1
     * inserts a new one using setDefaultPatient.
     */
    private void save() {
        boolean hasErrors = !getViewModel().isFormValid();
        for (TextValidator validator : validators) {
            validator.validate();
        }
        if (hasErrors)
            return;
        switch (state) {
            case 0:
                getViewModel().updatePatient();
                break;
            case 1:
                getViewModel().insertPatient(setDefaultPatient);
                break;
            default:
                Log.e(TAG, "Unknown state");
        }
    }

    private void checkPermissionAndShowOptions() {
        int check = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // On Android 12 (API 31) and later the menu opens without the storage permission. Below
        // that it opens only when READ_EXTERNAL_STORAGE is granted, and otherwise the permission
        // is requested first.
        if (check == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showPhotoOptions();
        }
        else
            requestStoragePermission();
    }

    /**
     * Both branches send the same request with code 201, the value onRequestPermissionsResult
     * matches.
     */
    private void requestStoragePermission() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (shouldProvideRationale) {
            final int REQUEST_CODE_STORAGE = 201;
            String REQUIRED_PERMISSIONS[] = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(requireActivity(),
                    REQUIRED_PERMISSIONS,
                    REQUEST_CODE_STORAGE);
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            final int REQUEST_CODE_STORAGE = 201;
            String REQUIRED_PERMISSIONS[] = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(requireActivity(),
                    REQUIRED_PERMISSIONS,
                    REQUEST_CODE_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check if this is the result of the photo permission.
        if (requestCode == 201) {
            // The menu opens only when the single requested permission was granted, and a denial
            // does nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPhotoOptions();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu_edit items; setHasOptionsMenu in onCreateView is what makes this callback
        // run.
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                break;
            // The Up button calls the view model's save rather than this fragment's save, so the
            // validators and state switch here are skipped.
            case android.R.id.home:
                getViewModel().save();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the save item each time the menu is prepared, so it is never shown.
        MenuItem menuItem = menu.findItem(R.id.action_save);
        if (menuItem != null)
            menuItem.setVisible(false);
    }

    /**
     * Validator whose isValid returns true for any view and text.
     */
    private static final class EmptyValidator extends TextValidator {
        public EmptyValidator(EditText editText, ScrollView scrollView) {
            super(editText, scrollView);
        }

        @Override
        public boolean isValid(TextView textView, String string) {
            return true;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Uses the activity's ViewModelStore, default factory and default extras, so every fragment of
     * that activity gets the same view model. As a field initializer it runs before the
     * constructor body, but nothing is created until first access.
     */
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this,
            Reflection.getOrCreateKotlinClass(PatientEditInfoViewModel.class),
            new ActivityViewModelStoreProvider(this),
            new ActivityCreationExtrasProvider(null, this),
            new ActivityViewModelFactoryProvider(this)
    );

    /**
     * These are registered in the constructor because registration is only allowed before the
     * fragment is created; each is launched from the photo flow.
     */
    private final ActivityResultLauncher cameraLauncher;
    private final ActivityResultLauncher cropLauncher;
    private final ActivityResultLauncher galleryLauncher;

    public PatientInfoEditFragment() {
        super();
        ActivityResultLauncher camera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // Only a successful capture continues, to crop the image that launchCamera
                    // told the camera to write.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (photoUri != null)
                            cropPhoto(photoUri);
                    }
                });
        cameraLauncher = camera;
        ActivityResultLauncher crop = registerForActivityResult(new CropImageContract(),
                (result) -> {
                    // A null value from getUriContent() leaves the photo unchanged. Failures are only printed.
                    if (result.isSuccessful()) {
                        Uri uri = result.getUriContent();
                        if (uri != null)
                            loadAndRotatePhoto(uri);
                    } else {
                        Throwable error = result.getError();
                        if (error != null)
                            error.printStackTrace();
                    }
                });
        cropLauncher = crop;
        ActivityResultLauncher gallery = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // The picked image's URI is the data of the result Intent, and an empty result
                    // is ignored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getData() != null) {
                            cropPhoto(data.getData());
                        }
                    }
                });
        galleryLauncher = gallery;
    }

}
